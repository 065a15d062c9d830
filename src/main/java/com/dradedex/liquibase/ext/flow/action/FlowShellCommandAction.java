package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.command.FlowCommandStep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResultsBuilder;

import lombok.Getter;

/**
 * Runs the action's text as a script through a shell: the flowShellInterpreter setting, or the
 * system's shell (cmd on Windows, sh elsewhere).
 */
public class FlowShellCommandAction extends Action {

    public static final String TYPE = "shell";

    /**
     * The script's exit code once it has run.
     */
    @Getter
    private int commandReturnCode;

    public FlowShellCommandAction() {
        setType(TYPE);
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws Exception {
        // Null when the argument is unset; only Boolean.TRUE keeps the script file.
        Boolean keepTempFiles = resultsBuilder.getCommandScope().getArgumentValue(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES);
        String interpreter = Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), String.class);
        commandReturnCode = run(getCommand(), interpreter, null, resultsBuilder.getOutputStream(), Boolean.TRUE.equals(keepTempFiles));
        // Any non-zero exit fails the action; the failure message carries the code and the script
        // text.
        if (commandReturnCode != 0) {
            throw new CommandFailedException(null, commandReturnCode,
                    String.format("Shell command failed with exit code %d: %s", commandReturnCode, getCommand()), true);
        }
    }

    /**
     * Runs a command for its output, e.g. a $(command) in a flow condition, with the given
     * variables in its environment.
     */
    public static String runForOutput(String command, Map<String, Object> environment) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // No environment is added for the action's own run, only for this form.
            run(command, Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), String.class),
                    environment, output, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int run(String script, String interpreter, Map<String, Object> environment, OutputStream output,
                           boolean keepTempFile) throws IOException, InterruptedException {
        // An empty interpreter setting counts as unset, so the shell is chosen by the OS name.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        if (interpreter == null || interpreter.trim().isEmpty()) {
            interpreter = windows ? "cmd" : "sh";
        }
        String name = interpreter.trim().toLowerCase(Locale.ROOT);
        // Matching on the name decides the file extension and arguments, e.g.
        // "C:\Windows\System32\cmd.exe" gives a .bat file run with /c, and "pwsh" a .ps1 run with
        // -File.
        boolean cmd = name.equals("cmd") || name.endsWith("cmd.exe");
        boolean powershell = name.contains("powershell") || name.equals("pwsh");
        Path scriptFile = Files.createTempFile("liquibase-flow-shell-", cmd ? ".bat" : powershell ? ".ps1" : ".sh");
        try {
            // Written as UTF-8 whatever the platform's default charset.
            Files.write(scriptFile, script.getBytes(StandardCharsets.UTF_8));
            List<String> commandLine = new ArrayList<>();
            commandLine.add(interpreter);
            if (cmd) {
                commandLine.add("/c");
            } else if (powershell) {
                commandLine.add("-File");
            }
            commandLine.add(scriptFile.toString());
            // Standard error is merged into standard output so both reach the same stream in
            // order.
            ProcessBuilder processBuilder = new ProcessBuilder(commandLine).redirectErrorStream(true);
            if (environment != null) {
                // A null variable is passed as an empty string, since the process environment
                // holds no nulls.
                environment.forEach((key, value) -> processBuilder.environment().put(key, value == null ? "" : String.valueOf(value)));
            }
            Process process = processBuilder.start();
            try (InputStream processOutput = process.getInputStream()) {
                // The output is read to its end before waitFor, so a script with a lot of output
                // cannot block on a full pipe.
                processOutput.transferTo(output);
            }
            output.flush();
            return process.waitFor();
        } finally {
            // The finally block runs on success, failure or interruption; the file is removed
            // unless it is to be kept, and then its path is logged instead.
            if (keepTempFile) {
                Scope.getCurrentScope().getLog(FlowShellCommandAction.class).info("Kept shell script " + scriptFile);
            } else {
                Files.deleteIfExists(scriptFile);
            }
        }
    }

    @Override
    public String toString() {
        return "shell command '" + getCommand() + "'";
    }
}
