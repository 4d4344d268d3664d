package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.server.user.Storage;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;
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
 * Sends commands to update the authority with information about neighbour
 * notifications and concurrencies
 * 
 */
public class PerformNeighbourNotification implements SendOperation
   {
   /** The class logger */
   private static final Logger LOG = LoggerFactory.getLogger(PerformNeighbourNotification.class);

   /** The current bundle context */
   private final BundleContext        context;
   
   /** The authority configuration */
   private final AuthorityConfiguration                      config;

   /** The selection manager to get authority users from */
   private final ISelectionManager         selectionManager;

   /** The name of the entity containing the selected neighbours */
   private final String                      entity;

   /** A subject concurrency to add */
   private final String                      subject;

   /** A neighbour notification to add */
   private final String                      neighbour;

   /** <code>true</code> if the neighbour notification should be treated as a link */
   private final boolean                      link;

   /**
    * Create the send operation
    * 
    * @param context          the bundle context
    * @param config           the authority configuration
    * @param selectionManager the selection  manager
    * @param entity           the name of the entity containing the authority users
    * @param subject          a subject concurrency to add
    * @param neighbour        a neighbour notification to add
    * @param link             <code>true</code> if the neighbour notification should be treated as a link between authority
    *                         correspondence
    */
   public PerformNeighbourNotification(final BundleContext context,  // NOCHECKSTYLE More than 3 parms are ok.
                               final AuthorityConfiguration config,
                               final ISelectionManager selectionManager,
                               final String entity,
                               final String subject,
                               final String neighbour,
                               final boolean link)
     {
     this.context          = context;
     this.config           = config;
     this.selectionManager = selectionManager;
     this.entity           = entity;
     this.subject          = subject;
     this.neighbour        = neighbour;
     this.link             = link;
     }
   
   /**
    * Builds subject, neighbour and link commands for the current user. The stored "subject" and
    * "fmt_acc" values are removed before any command is built, so each stored start-of-session
    * value is used at most once; a second call finds them gone.
    */
   @Override
   public List<Command> execute(final Connection conn,
                                final String clientId) throws IOException, SQLException
     {
     // NOCHECKSTYLE wrap in try block is for finalising logging statement bracket
     LOG.debug("Starting processing of Neighbour Notification request");
     try
       {
       // Create the list of commands to issue
       final List<Command> commands = new ArrayList<Command>();
       
       // Get any parameters we stored when we started the session
       final User user = UserHolder.getUser();
       // The "authority" storage node holds the parameters saved when the notification was
       // started; sync reloads it so values written by another request are seen.
       final Storage storage = user.getStorage(User.StorageDurability.Medium).node("authority");
       storage.sync();
       @SuppressWarnings("unchecked")
       final Collection<String> subjectSelection = (Collection<String>)storage.get("subject", null);
       // Null when not stored. The letter commands still carry it, but link commands are only made
       // when it is present.
       final String fmt_acc = (String)storage.get("fmt_acc", null);
       // Removal happens before any command is built, so a later failure still leaves the stored
       // values consumed.
       storage.remove("subject");
       storage.remove("fmt_acc");
       // Flush persists the removals; a BackingStoreException from any storage step is thrown on
       // as an IOException, which the caller logs and reports as a failure.
       storage.flush();

       // Collected even when no neighbour or link is requested, because the collect call sits
       // outside the branch.
       final Collection<String> neighbourSelection = selectionManager.collect(this.entity);
       
       // Get the module that contains details of the entity to authority mapping
       final AuthorityConfiguration.Module module = config.getModule("PR");
       // With no "PR" module the result is an empty list, not null, so the caller still clears the
       // stored commands.
       if (module != null)
         {
         // Get the mapping of entity to authority key
         final String key = module.getKey();
         
         // If there is a subject to add and a stored subject selection to add it for, add it
         if ((this.subject != null) && (subjectSelection != null))
           {
           // If there is no key, set userIds to the selected entity values
           // Otherwise, translate them to user identifiers as required by the authority
           final Collection<String> ids;
           // Without a key the selection values are used directly as user identifiers.
           if (key == null)
             {
             ids = subjectSelection;
             }
           else
             {
             final KeyTranslator trans = new KeyTranslator(context);
             ids = trans.fromSelection(this.entity, 
                                       subjectSelection, 
                                       key, 
                                       null); 
             }
           
           // Filter to only those users that the authority is aware of
           final Collection<String> authorityIds = FilterUtils.toAuthority(context, module, ids);
           
           // One letter command per known authority id; all use "DD" and an index of 0.
           for (final String authorityId : authorityIds)
            {
            // Store an operation to send the subject concurrency to the authority
            final Command command = new Command(Command.FunctionType.LETTER, 
                                                "DD",
                                                fmt_acc, 
                                                Command.ParcelType.SUBJECT,
                                                authorityId, 
                                                0, 
                                                subject);

            commands.add(command);
            }
          }
         
         // If there is a neighbour notification to add, add it
         if ((this.neighbour != null) || this.link)
           {
           // Same translation as for subjects, but over the neighbour selection rather than the
           // stored subject selection.
           final Collection<String> ids;
           if (key == null)
             {
             ids = neighbourSelection;
             }
           else
             {
             final KeyTranslator trans = new KeyTranslator(context);
             ids = trans.fromSelection(this.entity, 
                                       neighbourSelection, 
                                       key, 
                                       null);
             }
           
           // Filter to only those users that the authority is aware of
           final Collection<String> authorityIds = FilterUtils.toAuthority(context, module, ids);

           // A request with link set but no neighbour text reaches this block and produces only
           // link commands.
           if (this.neighbour != null)
             {
             for (final String authorityId : authorityIds)
               {
               // Store an operation to send the neighbour notification to the authority
               final Command      command = new Command(Command.FunctionType.LETTER, 
                                                        "DD",
                                                        fmt_acc, 
                                                        Command.ParcelType.NEIGHBOUR,
                                                        authorityId, 
                                                        0, 
                                                        this.neighbour);
               
               commands.add(command);
               }
             }
           
           // Links need fmt_acc; without it a link request yields no link commands and no warning.
           if (this.link && (fmt_acc != null))
             {
             for (final String authorityId : authorityIds)
               {
               // Store an operation to send the link to the authority
               final Command      command = new Command(Command.FunctionType.LINK, 
                                                        "DD",
                                                        fmt_acc, 
                                                        Command.ParcelType.NEIGHBOUR,
                                                        authorityId, 
                                                        0);
               
               commands.add(command);
               }
             }
           }
         }
       else
         {
         LOG.warn("No Authority module for '{}' has been configured", 
                  "PR");
         }
       
       // Order in the list is subjects, then neighbour letters, then links, each in authorityIds
       // iteration order.
       return commands;
       }
     catch (final Storage.BackingStoreException bex)
       {
       // The stored session parameters could not be read
       throw new IOException("The stored neighbour notification could not be read", bex);
       }
     finally
       {
       LOG.debug("Finished processing of Neighbour Notification commands");
       }
     }
   }
