/*
 * Parses a command line into global options, a command word and command options, then either lists
 * model IDs or runs one chat completion against the server. The run method does the work: it
 * returns an exit code (0 success, 2 usage problem, 1 client or API failure) and writes only to
 * the streams it is given, while main turns that code into the process status. The arguments are
 * split once: findCommandIndex locates the command, tokens before it go to parseGlobalArgs and
 * tokens after it go to the command handler.
 */
package in.ixdavo.locallm.cli;

import in.ixdavo.locallm.client.LocalLmClient;
import in.ixdavo.locallm.config.LocalLmConfig;
import in.ixdavo.locallm.exception.LocalLmApiException;
import in.ixdavo.locallm.exception.LocalLmException;
import in.ixdavo.locallm.model.openai.ModelListResponse;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Command-line interface for local LM Studio integration.
 */
public final class LocalLmCli {

    private static final String COMMAND_MODELS = "models";
    private static final String COMMAND_CHAT = "chat";

    private static final int EXIT_OK = 0;
    private static final int EXIT_USAGE_ERROR = 2;
    private static final int EXIT_RUNTIME_ERROR = 1;

    private LocalLmCli() {
    }

    /**
     * A zero code returns normally instead of calling System.exit, so the JVM ends on its own once
     * the output is written.
     */
    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);
        if (exitCode != EXIT_OK) {
            System.exit(exitCode);
        }
    }

    static int run(String[] args, PrintStream out, PrintStream err) {
        // Help wins over everything and is matched at any position, so even "--api-key -h" prints
        // usage and exits with 0.
        if (args == null || args.length == 0 || hasFlag(args, "--help", "-h")) {
            printUsage(out);
            return EXIT_OK;
        }

        int commandIndex = findCommandIndex(args);
        if (commandIndex < 0) {
            err.println("No command provided.");
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        String command = normalizeCommand(args[commandIndex]);
        String[] globalArgs = Arrays.copyOfRange(args, 0, commandIndex);
        String[] commandArgs = Arrays.copyOfRange(args, commandIndex + 1, args.length);

        CliConfig cliConfig;
        try {
            cliConfig = parseGlobalArgs(globalArgs);
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        // CliConfig starts with defaults, so the builder always receives non-null values even when
        // no global option was given.
        LocalLmConfig config = LocalLmConfig.builder()
                .baseUrl(cliConfig.baseUrl)
                .apiKey(cliConfig.apiKey)
                .build();

        // The client is closed by try-with-resources on every path, including an unknown command,
        // which is only detected after the client has been created.
        try (LocalLmClient client = LocalLmClient.create(config)) {
            if (COMMAND_MODELS.equals(command)) {
                return runModels(client, commandArgs, out, err);
            }
            if (COMMAND_CHAT.equals(command)) {
                return runChat(client, commandArgs, out, err);
            }

            err.println("Unknown command: " + command);
            printUsage(err);
            return EXIT_USAGE_ERROR;
        } catch (LocalLmApiException e) {
            err.println("API error: " + e.getMessage());
            return EXIT_RUNTIME_ERROR;
        } catch (LocalLmException e) {
            err.println("Client error: " + e.getMessage());
            return EXIT_RUNTIME_ERROR;
        }
    }

    private static int runModels(LocalLmClient client, String[] args, PrintStream out, PrintStream err) {
        // Any token after "models" is rejected, because the command takes no options.
        if (args.length > 0) {
            err.println("'models' does not accept positional arguments.");
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        for (ModelListResponse.ModelInfo model : client.openAi().getModels()) {
            out.println(model.getId());
        }
        return EXIT_OK;
    }

    private static int runChat(LocalLmClient client, String[] args, PrintStream out, PrintStream err) {
        Map<String, String> options;
        try {
            // Options are read only up to the first token that does not start with "-". Unknown
            // flags and flags with no value are reported as usage errors.
            options = parseOptionMap(args);
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        // When both forms are given, the long form is used over the short one.
        String model = firstPresent(options, "--model", "-m");
        String prompt = firstPresent(options, "--prompt", "-p");

        // A prompt given with -p makes any trailing words be ignored. Example: "-m m1 tell me a
        // joke" has no -p, so firstPositionalIndex skips "-m" and its value "m1", stops at index
        // 2, and the prompt becomes "tell me a joke".
        if (prompt == null) {
            int promptStart = firstPositionalIndex(args);
            if (promptStart >= 0) {
                prompt = joinFrom(args, promptStart);
            }
        }

        if (isBlank(model)) {
            err.println("'chat' requires --model <model-id>.");
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        if (isBlank(prompt)) {
            err.println("'chat' requires --prompt <text> (or positional prompt after options).");
            printUsage(err);
            return EXIT_USAGE_ERROR;
        }

        out.println(client.openAi().chat(model, prompt));
        return EXIT_OK;
    }

    /**
     * Every token before the command must be --base-url or --api-key followed by a value. If an
     * option is repeated, the last value wins, and any other token is rejected.
     */
    private static CliConfig parseGlobalArgs(String[] args) {
        CliConfig config = new CliConfig();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--base-url".equals(arg)) {
                i++;
                config.baseUrl = requireValue(args, i, "--base-url");
                continue;
            }
            if ("--api-key".equals(arg)) {
                i++;
                config.apiKey = requireValue(args, i, "--api-key");
                continue;
            }
            throw new IllegalArgumentException("Unknown global option: " + arg);
        }
        return config;
    }

    private static Map<String, String> parseOptionMap(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The map ends at the first bare word, which is where a positional prompt begins.
            if (!arg.startsWith("-")) {
                break;
            }
            if (!"--model".equals(arg) && !"-m".equals(arg)
                    && !"--prompt".equals(arg) && !"-p".equals(arg)) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
            i++;
            // The value is stored under the exact flag spelling, so "-m" and "--model" are
            // separate keys; firstPresent resolves them.
            options.put(arg, requireValue(args, i, arg));
        }
        return options;
    }

    private static int firstPositionalIndex(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // A bare word counts as positional only if it is not the value of a --model, -m,
            // --prompt or -p flag just before it.
            if (!args[i].startsWith("-")
                    && !(i > 0 && ("--model".equals(args[i - 1]) || "-m".equals(args[i - 1])
                            || "--prompt".equals(args[i - 1]) || "-p".equals(args[i - 1])))) {
                return i;
            }
        }
        return -1;
    }

    private static int findCommandIndex(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A command word is checked before the dash test so that the single-dash aliases
            // "-chat" and "-models" are found here.
            if (isCommandToken(arg)) {
                return i;
            }
            // Any other bare word is taken as the command, so an unknown word reaches run and is
            // reported there.
            if (!arg.startsWith("-")) {
                return i;
            }
            // The value of a global option is skipped, so "--api-key chat" does not treat "chat"
            // as the command.
            if ("--base-url".equals(arg) || "--api-key".equals(arg)) {
                i++;
            }
        }
        return -1;
    }

    private static String requireValue(String[] args, int index, String option) {
        // An index past the end, a null value or a blank value counts as missing. A value that
        // begins with "-" is still accepted.
        if (index >= args.length || args[index] == null || args[index].isBlank()) {
            throw new IllegalArgumentException("Missing value for " + option);
        }
        return args[index];
    }

    private static String firstPresent(Map<String, String> values, String key1, String key2) {
        String value = values.get(key1);
        return value != null ? value : values.get(key2);
    }

    private static String joinFrom(String[] args, int fromIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = fromIndex; i < args.length; i++) {
            // Words are joined with single spaces, and each argument's own text, including spaces
            // inside a quoted argument, is kept as is.
            if (i > fromIndex) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    private static boolean isCommandToken(String value) {
        return COMMAND_CHAT.equals(value)
                || COMMAND_MODELS.equals(value)
                || "-chat".equals(value)
                || "-models".equals(value);
    }

    private static String normalizeCommand(String value) {
        if ("-chat".equals(value)) {
            return COMMAND_CHAT;
        }
        if ("-models".equals(value)) {
            return COMMAND_MODELS;
        }
        return value;
    }

    private static boolean hasFlag(String[] args, String... flags) {
        for (String arg : args) {
            for (String flag : flags) {
                if (flag.equals(arg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static void printUsage(PrintStream out) {
        out.println("Usage: ixdavo-locallm [global-options] <command> [command-options]");
        out.println();
        out.println("Global options:");
        out.println("  --base-url <url>   LM Studio base URL (default: http://localhost:1234)");
        out.println("  --api-key <key>    API key sent as Bearer token (default: lm-studio)");
        out.println("  -h, --help         Show this help message");
        out.println();
        out.println("Commands:");
        out.println("  models | -models");
        out.println("      List loaded model IDs from /v1/models");
        out.println("  chat | -chat --model <id> --prompt <text>");
        out.println("      Run a one-shot OpenAI-compatible chat completion");
        out.println("      Prompt can also be positional after options");
    }

    /**
     * Holds the values used when --base-url or --api-key is absent.
     */
    private static final class CliConfig {
        private String baseUrl = "http://localhost:1234";
        private String apiKey = "lm-studio";
    }
}
