/*
 * Overrides the host's reference snapshot step to add a snapshotFilters argument that limits which
 * object types are captured. The argument is defined in a static block, and its value handler
 * rejects the value with IllegalArgumentException when the Pro license check fails or
 * DiffCommandStep cannot parse the types. run installs the Pro snapshot generator factory before
 * delegating, and createSnapshotControl uses the filter string only when no explicit snapshot
 * control is given.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.snapshot.ProSnapshotGeneratorFactory;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.SnapshotReferenceCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.SnapshotControl;

@CommandOverride(override = SnapshotReferenceCommandStep.class)
public class ProReferenceSnapshotCommandStep extends SnapshotReferenceCommandStep {
  public static final String[] COMMAND_NAME = {"snapshotReference"};

  public static final CommandArgumentDefinition<String> SNAPSHOT_FILTERS_ARG;

  static {
      CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
      SNAPSHOT_FILTERS_ARG = builder.argument("snapshotFilters", String.class).description(ProStringUtil.markWithPro("Types of objects to snapshot: " + SnapshotControlUtil.getAvailableTypes()))
          .setValueHandler(((input)->{
            // An absent value returns before the license check, so runs without filters need no
            // Pro license.
            if (input == null) {
              return null;
            }
            try {
              LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{"Snapshot with filters"});
            } catch (CommandExecutionException cve) {
              // Only the message is carried over, so the argument fails with the license text.
              throw new IllegalArgumentException(cve.getMessage());
            }
						String typesString = (String) input;
						try {
							// Parsing here only validates; the unparsed string is what is stored
							// and later handed to SnapshotControlUtil.
							DiffCommandStep.parseSnapshotTypes(typesString);
							return typesString;
						} catch (UnexpectedLiquibaseException ule) {
							String message = ule.getMessage();
							if (message != null) {
								// Rewords the host's prefix and opens a quote that the format
								// string closes, so "Unknown snapshot type(s) foo" ends up as
								// "Unknown snapshot filter(s) 'foo'.".
								message = message.replace("Unknown snapshot type(s) ", "Unknown snapshot filter(s) '");
							}
							// The %n separators put the warning and the list of standard types on
							// their own lines.
							String messageString = String.format("%nWARNING: %s'. %nValid snapshot filter types are %s", message, SnapshotControlUtil.getStandardTypes());
							throw new IllegalArgumentException(messageString);
						}
          }))
          .build();
  }
  
  @Override
  public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    // The reference snapshot is taken by the Pro snapshot engine, as the snapshot command's is.
    ProSnapshotGeneratorFactory.install();
    // The factory has to be installed before this call, since the snapshot is taken inside it.
    super.run(resultsBuilder);
  }

  @Override
  protected SnapshotControl createSnapshotControl(CommandScope commandScope, Database database) {
    String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
    // An explicit SNAPSHOT_CONTROL_ARG takes precedence over the filters; with neither set, the
    // host's default control is used.
    if (commandScope.getArgumentValue(SNAPSHOT_CONTROL_ARG) == null && typesString != null) {
      return SnapshotControlUtil.createSnapshotControl(database, typesString);
    }

    return super.createSnapshotControl(commandScope, database);
  }
}
