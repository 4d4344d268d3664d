package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.operations.SendOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends commands to the authority to display an entity
 * 
 */
public class SendToAuthority implements SendOperation
   {
   /** The class logger */
   private static final Logger LOG = LoggerFactory.getLogger(SendToAuthority.class);
   
   /** The bundle context to communicate with the authority */
   private final BundleContext              context;
   
   /** The authority configuration */
   private final AuthorityConfiguration                      config;

   /** The selection manager to get authority users from */
   private final ISelectionManager         selectionManager;

   /** The name of the entity containing the authority users */
   private final String                      entity;

   /**
    * Create the send to authority operation
    * 
    * @param context          the bundle context
    * @param config           the authority configuration
    * @param selectionManager the selection manager
    * @param entity           the name of the entity containing the selected authority users
    */
   public SendToAuthority(final BundleContext context,  // NOCHECKSTYLE More than 3 parms are ok.
                          final AuthorityConfiguration config,
                          final ISelectionManager selectionManager,
                          final String entity)
     {
     this.context          = context;
     this.config           = config;
     this.selectionManager = selectionManager;
     this.entity           = entity;
     }
   
   /**
    * Builds one display command per selected id that the authority knows; empty selection or no
    * "PR" module yields an empty list.
    */
   @Override
   public List<Command> execute(final Connection conn,
                                final String clientId) throws IOException, SQLException
     {
     LOG.debug("Starting processing of Send to Authority request");
     try
       {
       final List<Command> commands = new ArrayList<Command>();
       
       // Let's see if we have been asked to do something
       final Collection<String> selection = selectionManager.collect(this.entity);
       // An empty selection skips the configuration lookup entirely and returns an empty list.
       if (selection.size() > 0)
         {
         // Get the module that contains details of the entity to authority mapping
         final AuthorityConfiguration.Module module = config.getModule("PR");
         if (module != null)
           {
           // Get the mapping of entity to authority
           final String key = module.getKey();
           
           // If there is no key, set userIds to the selected entity values
           // Otherwise, translate them to authority user identifiers
           final Collection<String> userIds;
           if (key == null)
             {
             userIds = selection;
             }
           else
             {
             // Logged only on the translation path, since the raw selection is used when there is
             // no key.
             LOG.debug("Using {} as selection key for sending to Authority", key);
             final KeyTranslator trans = new KeyTranslator(context);
             userIds = trans.fromSelection(this.entity, 
                                           selection, 
                                           key, 
                                           null); 
             }
           
           // Filter to only those users that the authority is aware of
           final Collection<String> authorityIds = FilterUtils.toAuthority(context, module, userIds);
           
           // Create a display command for each user id
           // for all users the authority is aware of
           for (final String authorityId : authorityIds)
             {
             // The authority id serves both as the display target and as the parcel id, with the
             // module fixed to "PR" and an index of 0.
             final Command command = new Command(Command.FunctionType.DISPLAY, 
                                                 "PR",
                                                 authorityId, 
                                                 Command.ParcelType.SUBJECT,
                                                 authorityId, 
                                                 0);
             
             commands.add(command);
             }
           
           // Returns the same list as the final return; only the warning path differs.
           return commands;
           }
         else
           {
           LOG.warn("No Authority module for '{}' has been configured", 
                    "PR");
           }
         }
       
       return commands;
       }
     finally
       {
       LOG.debug("Finished processing of Send to Authority request");
       }
     }
   }
