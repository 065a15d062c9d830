package com.dradedex.liquibase.ext.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.integration.commandline.CommandLineDecorator;

import picocli.CommandLine;

/**
 * Makes options resolve when they appear before or after the subcommand.
 * <p>
 * Picocli only parses an option at the position where it is declared, so for the invoked subcommand path this
 * decorator registers a <em>hidden mirror</em> of each option on the other side: subcommand options on the root and
 * root options on each subcommand. Mirrors are marked with a description the decorator recognizes, so they are not
 * mirrored again.
 * <p>
 * A custom execution strategy rejects mirrors matched at the root whose option is not a native option of the deepest
 * invoked subcommand, reporting them as unexpected arguments.
 */
public class ProCrossPositionDecorator implements CommandLineDecorator {

    /**
     * Marker description prefix painted onto every mirror we register.
     */
    static final String MIRROR_DESCRIPTION_PREFIX = "Cross-position mirror of ";

    @Override
    public void decorate(CommandLine commandLine) {
        CommandLine.IExecutionStrategy delegate = commandLine.getExecutionStrategy();
        // Wraps the previously installed strategy so stray-mirror validation runs before every
        // execution.
        commandLine.setExecutionStrategy(parseResult -> validateAndDispatch(parseResult, delegate));

        // Unmatched arguments get a short "Unexpected argument(s): ..." message; everything else goes to the
        // previously installed handler.
        CommandLine.IParameterExceptionHandler priorParamHandler = commandLine.getParameterExceptionHandler();
        // Also wrapped rather than replaced, so parse errors other than unmatched arguments still
        // reach the earlier handler.
        commandLine.setParameterExceptionHandler((ex, args) -> handleCrossPositionRejection(ex, args, priorParamHandler));
    }

    @Override
    public void prepareForArgs(CommandLine commandLine, String[] args) {
        // Runs before any option lookup so -Dkey=value arguments take effect regardless of where
        // they appear. "-Da=1" sets a to "1"; "-Da" sets a to ""; "-D=x" is ignored.
        promoteJavaPropertiesToSystemProperties(args);

        CommandLine.Model.CommandSpec rootSpec = commandLine.getCommandSpec();

        List<CommandLine.Model.OptionSpec> rootOptions = new ArrayList<>();
        for (CommandLine.Model.OptionSpec option : rootSpec.options()) {
            // Legacy global options and existing mirrors are left out so they are never copied
            // onto subcommands, which would also stop mirrors of mirrors.
            if (!isLegacyGlobalAllowlistOption(option) && !isCrossPositionMirror(option)) {
                rootOptions.add(option);
            }
        }

        List<CommandLine.Model.CommandSpec> invokedPath = findInvokedSpecPath(rootSpec, args);
        // With no subcommand in the arguments there is nothing to mirror and only root parsing
        // applies.
        if (invokedPath.isEmpty()) {
            return;
        }

        registerSubcommandOptionsOnRoot(rootSpec, invokedPath);
        registerRootOptionsOnSubcommands(rootOptions, invokedPath);
    }

    private static List<CommandLine.Model.CommandSpec> findInvokedSpecPath(
            CommandLine.Model.CommandSpec rootSpec, String[] args) {
        List<CommandLine.Model.CommandSpec> path = new ArrayList<>();
        CommandLine.Model.CommandSpec current = rootSpec;
        for (String arg : args) {
            // Option tokens are skipped, so an option value that matches a subcommand name is
            // taken as that subcommand.
            if (arg.startsWith("-")) {
                continue;
            }
            String lower = arg.toLowerCase(Locale.ROOT);
            // Exact lowercase lookup first; the linear case-insensitive scan is only a fallback
            // for keys registered with other casing.
            CommandLine sub = current.subcommands().get(lower);
            if (sub == null) {
                for (Map.Entry<String, CommandLine> e : current.subcommands().entrySet()) {
                    if (e.getKey().equalsIgnoreCase(lower)) {
                        sub = e.getValue();
                        break;
                    }
                }
            }
            if (sub == null) {
                // Tokens before the first subcommand may be root option values and are skipped;
                // after the path starts, the first unknown token ends it, e.g. "update foo" stops
                // at foo.
                if (!path.isEmpty()) {
                    break;
                }
                continue;
            }
            current = sub.getCommandSpec();
            path.add(current);
        }
        return path;
    }

    private void registerSubcommandOptionsOnRoot(
            CommandLine.Model.CommandSpec rootSpec,
            List<CommandLine.Model.CommandSpec> subSpecs) {
        Set<String> seenAtRoot = existingOptionNames(rootSpec);
        for (CommandLine.Model.CommandSpec subSpec : subSpecs) {
            for (CommandLine.Model.OptionSpec source : subSpec.options()) {
                // If any name of an option already exists, the whole option is skipped, since
                // adding a name twice to a spec fails in picocli.
                if (isBuiltInHelpOrVersion(source) || anyNameAlreadyRegistered(source, seenAtRoot)) {
                    continue;
                }
                rootSpec.addOption(buildHiddenMirror(source));
                for (String name : source.names()) {
                    // Names are recorded after adding so options from a deeper subcommand that
                    // reuse a name are not mirrored twice.
                    seenAtRoot.add(name.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * Mirrors root-level options onto each invoked subcommand as hidden options so they parse in either position.
     */
    private void registerRootOptionsOnSubcommands(
            List<CommandLine.Model.OptionSpec> rootOptions,
            List<CommandLine.Model.CommandSpec> subSpecs) {
        for (CommandLine.Model.CommandSpec subSpec : subSpecs) {
            // Computed per subcommand because each one has its own existing names.
            Set<String> seenOnSub = existingOptionNames(subSpec);
            for (CommandLine.Model.OptionSpec source : rootOptions) {
                if (isBuiltInHelpOrVersion(source) || anyNameAlreadyRegistered(source, seenOnSub)) {
                    continue;
                }
                subSpec.addOption(buildHiddenMirror(source));
                for (String name : source.names()) {
                    seenOnSub.add(name.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    private static Set<String> existingOptionNames(CommandLine.Model.CommandSpec spec) {
        Set<String> names = new HashSet<>();
        for (CommandLine.Model.OptionSpec option : spec.options()) {
            for (String name : option.names()) {
                names.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static boolean anyNameAlreadyRegistered(
            CommandLine.Model.OptionSpec option, Set<String> seen) {
        for (String name : option.names()) {
            if (seen.contains(name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBuiltInHelpOrVersion(CommandLine.Model.OptionSpec option) {
        return option.usageHelp() || option.versionHelp();
    }

    private static boolean isLegacyGlobalAllowlistOption(CommandLine.Model.OptionSpec option) {
        String[] desc = option.description();
        return desc != null && desc.length > 0 && "Legacy global argument".equals(desc[0]);
    }

    /**
     * Builds a hidden, optional mirror of {@code source} with the same names. Booleans stay booleans, maps keep their
     * declared type and every other option is mirrored as a String.
     */
    private static CommandLine.Model.OptionSpec buildHiddenMirror(CommandLine.Model.OptionSpec source) {
        boolean isBoolean = Boolean.class.equals(source.type()) || boolean.class.equals(source.type());
        boolean isMap = source.type() != null && Map.class.isAssignableFrom(source.type());

        // Non-boolean, non-map options are parsed as String because the mirror only has to be
        // accepted by the parser, not converted.
        Class<?> mirrorType = isBoolean ? Boolean.class : isMap ? source.type() : String.class;
        CommandLine.Model.OptionSpec.Builder builder = CommandLine.Model.OptionSpec.builder(source.names())
                .required(false)
                .type(mirrorType)
                .hidden(true)
                .description(MIRROR_DESCRIPTION_PREFIX + source.names()[0]);

        if (isBoolean) {
            // Lets a boolean mirror appear bare or with an explicit value, as with "--flag" or
            // "--flag=false".
            builder.arity("0..1").fallbackValue("true");
        } else if (isMap && source.mapFallbackValue() != null) {
            // Keep the source's fallback so a map entry given without a value behaves the same on the mirror.
            builder.mapFallbackValue(source.mapFallbackValue());
        } else if (source.arity() != null
                && "0..1".equals(source.arity().toString())
                && source.fallbackValue() != null
                && !source.fallbackValue().isEmpty()) {
            builder.arity("0..1").fallbackValue(source.fallbackValue());
        }

        return builder.build();
    }

    static boolean isCrossPositionMirror(CommandLine.Model.OptionSpec option) {
        String[] desc = option.description();
        // Identified only by the description prefix, so any option whose first description line
        // starts with it counts as a mirror.
        return desc != null && desc.length > 0
                && desc[0] != null
                && desc[0].startsWith(MIRROR_DESCRIPTION_PREFIX);
    }

    private static int validateAndDispatch(
            CommandLine.ParseResult parseResult,
            CommandLine.IExecutionStrategy delegate) {
        List<String> stray = findStrayMirrorMatchesAtRoot(parseResult);
        if (!stray.isEmpty()) {
            // Report stray mirrors the same way as any other unmatched argument.
            throw new CommandLine.UnmatchedArgumentException(
                    parseResult.commandSpec().commandLine(), stray);
        }
        return delegate.execute(parseResult);
    }

    /**
     * Prints unmatched arguments as "Unexpected argument(s): ..." followed by a help hint on {@code System.err} and
     * returns the invalid-input exit code. Any other exception is delegated to the previous handler.
     */
    private static int handleCrossPositionRejection(
            CommandLine.ParameterException ex,
            String[] args,
            CommandLine.IParameterExceptionHandler prior) throws Exception {

        if (ex instanceof CommandLine.UnmatchedArgumentException uae) {
            System.err.println("Unexpected argument(s): " + String.join(", ", uae.getUnmatched()));
            System.err.println();
            System.err.println("For detailed help, try 'liquibase --help' or 'liquibase <command-name> --help'");
            // Exit code comes from the command that raised the error, so subcommand-level settings
            // apply.
            return ex.getCommandLine().getCommandSpec().exitCodeOnInvalidInput();
        }

        return prior.handleParseException(ex, args);
    }

    /**
     * Reports mirrors matched at the root whose names are not native options of the deepest invoked subcommand.
     */
    private static List<String> findStrayMirrorMatchesAtRoot(CommandLine.ParseResult parseResult) {
        CommandLine.ParseResult deepest = parseResult;
        while (deepest.subcommand() != null) {
            deepest = deepest.subcommand();
        }
        // With no subcommand invoked, root mirrors cannot be checked against anything and are all
        // accepted.
        if (deepest == parseResult) {
            return Collections.emptyList();
        }
        Set<String> subNativeNames = nativeOptionNames(deepest.commandSpec());

        List<String> stray = new ArrayList<>();
        for (CommandLine.Model.OptionSpec matched : parseResult.matchedOptions()) {
            if (!isCrossPositionMirror(matched)) {
                continue;
            }
            // A root mirror is allowed only if the deepest subcommand has the option natively; a
            // mirror for an option of an intermediate command alone is reported as stray.
            if (anyNameAlreadyRegistered(matched, subNativeNames)) {
                continue;
            }
            // Reported by its first name, not necessarily the spelling typed.
            stray.add(matched.names()[0]);
        }
        return stray;
    }

    private static void promoteJavaPropertiesToSystemProperties(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("-D") && arg.length() > 2) {
                String keyValue = arg.substring(2);
                int eqIdx = keyValue.indexOf('=');
                if (eqIdx > 0) {
                    System.setProperty(keyValue.substring(0, eqIdx), keyValue.substring(eqIdx + 1));
                } else if (eqIdx < 0) {
                    System.setProperty(keyValue, "");
                }
            }
        }
    }

    private static Set<String> nativeOptionNames(CommandLine.Model.CommandSpec spec) {
        Set<String> names = new HashSet<>();
        for (CommandLine.Model.OptionSpec option : spec.options()) {
            // Mirrors are excluded so that root options mirrored onto the subcommand do not count
            // as native options.
            if (isCrossPositionMirror(option)) {
                continue;
            }
            for (String name : option.names()) {
                names.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

}
