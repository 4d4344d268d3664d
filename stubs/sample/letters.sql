-- Sample letters for the Authority letter queries, for application types 12 and 7.
INSERT INTO authority_letters (app_type, letter_type, description) VALUES
    ('12', 'NN1', 'Neighbour notification'),
    ('12', 'NN2', 'Consent request'),
    ('7', 'NN3', 'Objection period notice');
