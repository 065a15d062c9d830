package liquibase.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import liquibase.Scope;

/**
 * Stamps a stable {@code errorCode}, a localized message, and (optionally) a localized
 * suggestion onto a constructed {@link EnrichableLiquibaseException} or
 * {@link LiquibaseUncheckedBusinessException}. The host's own exceptions hold no code, so they are
 * built with {@link #message(String, Object...)} instead.
 *
 * <p>The {@code enrich()} overloads accept {@code E extends Throwable & Enrichable} so callers
 * keep their static type.</p>
 *
 * <p>Message and suggestion templates are looked up under {@code error.<code>.message} and
 * {@code error.<code>.suggestion} across the configured bundles in order; the first hit wins.
 * The locale is the JVM default locale, the one the host's own message bundles use.
 * Both templates are formatted with the same {@code messageArgs}.</p>
 *
 * <p>Missing message keys produce a literal fallback ({@code "[<errorCode>]"}, followed by the
 * comma-joined args when any are supplied) plus a WARNING log. Missing suggestion keys are
 * silent — suggestions are optional.</p>
 */
public final class LiquibaseErrors {

    /**
     * Searched in this order and the first bundle holding a key wins, so core keys take precedence
     * over later modules.
     */
    private static final List<String> DEFAULT_BUNDLE_BASE_NAMES =
            List.of(
                    "liquibase/i18n/liquibase-core",
                    "liquibase/i18n/liquibase-pro",
                    "liquibase/i18n/liquibase-checks",
                    "liquibase/i18n/liquibase-commercial-mongodb",
                    "liquibase/i18n/liquibase-couchbase",
                    "liquibase/i18n/liquibase-dynamodb");

    /**
     * Volatile so that a swap through the test hooks is visible to other threads; a whole
     * immutable list is replaced and never mutated in place.
     */
    private static volatile List<String> bundleBaseNames = DEFAULT_BUNDLE_BASE_NAMES;

    private static final String KEY_PREFIX = "error.";
    private static final String MESSAGE_SUFFIX = ".message";
    private static final String SUGGESTION_SUFFIX = ".suggestion";

    private LiquibaseErrors() {
    }

    /**
     * Enriches {@code exception} without chaining a cause.
     *
     * @param exception an already-constructed Liquibase exception
     * @param errorCode the error code to stamp
     * @param messageArgs substituted into the localized message and suggestion templates
     * @param <E> exception type, preserved on return
     * @return {@code exception} with message, errorCode and suggestion set
     * @throws IllegalArgumentException if {@code exception} is null or {@code errorCode} is null/empty
     */
    public static <E extends Throwable & Enrichable> E enrich(E exception, String errorCode, Object... messageArgs) {
        // A null cause means an existing cause is never overwritten.
        return enrich(exception, errorCode, null, messageArgs);
    }

    /**
     * Enriches {@code exception} and chains {@code cause} onto it when it has no cause yet.
     *
     * @param exception an already-constructed Liquibase exception
     * @param errorCode the error code to stamp
     * @param cause the cause to chain; may be null
     * @param messageArgs substituted into the localized message and suggestion templates
     * @param <E> exception type, preserved on return
     * @return {@code exception} with message, errorCode, suggestion and cause set
     * @throws IllegalArgumentException if {@code exception} is null or {@code errorCode} is null/empty
     */
    public static <E extends Throwable & Enrichable> E enrich(
            E exception, String errorCode, Throwable cause, Object... messageArgs) {
        // Validates before any lookup, so bad input fails fast and never logs bundle warnings.
        requireEnrichable(exception, errorCode);
        Locale locale = resolveLocale();
        warnIfLocaleUnsupported(locale);
        String message = resolveMessage(errorCode, locale, messageArgs);
        // Uses the same args as the message, so a suggestion template must use the same
        // placeholders.
        String suggestion = resolveSuggestion(errorCode, locale, messageArgs);
        applyEnrichment(exception, errorCode, message, suggestion, cause);
        return exception;
    }

    /**
     * Copies the source's {@code errorCode} and {@code suggestion} onto {@code target}.
     * The message is not copied. If the source is null or carries no {@code errorCode},
     * the target is returned unchanged.
     *
     * @param target the exception receiving the enrichment
     * @param source the exception whose enrichment is copied; may be null
     * @return {@code target}
     * @throws IllegalArgumentException if {@code target} is null
     */
    public static <E extends LiquibaseException> E carryEnrichment(E target, Enrichable source) {
        if (target == null) {
            throw new IllegalArgumentException("LiquibaseErrors.carryEnrichment: target must not be null");
        }
        // A source without a code counts as unenriched, so its suggestion is not copied either.
        if (source == null || source.getErrorCode() == null) {
            return target;
        }
        // A host exception cannot hold a code; it keeps its own message and the source stays
        // reachable as its cause where the caller chains it.
        if (target instanceof EnrichableLiquibaseException enrichable) {
            enrichable.setErrorCode(source.getErrorCode());
            // Copies a null suggestion too, which clears any suggestion the target already had.
            enrichable.setSuggestion(source.getSuggestion());
        }
        return target;
    }

    /**
     * The resolved message for {@code errorCode}, led by the code, for building the host's own
     * exceptions (CommandValidationException, ChangeLogParseException, DatabaseException ...),
     * which hold no error code: {@code "[<errorCode>] <message>"}.
     *
     * @param errorCode the error code
     * @param messageArgs substituted into the localized message template
     * @return the code-led message
     */
    public static String message(String errorCode, Object... messageArgs) {
        if (errorCode == null || errorCode.isEmpty()) {
            throw new IllegalArgumentException("LiquibaseErrors.message: errorCode must not be null or empty");
        }
        Locale locale = resolveLocale();
        warnIfLocaleUnsupported(locale);
        String message = resolveMessage(errorCode, locale, messageArgs);
        // The literal fallback already starts with the code.
        return message.startsWith("[" + errorCode + "]") ? message : "[" + errorCode + "] " + message;
    }

    private static void requireEnrichable(Enrichable exception, String errorCode) {
        if (exception == null) {
            throw new IllegalArgumentException("LiquibaseErrors.enrich: exception must not be null");
        }
        if (errorCode == null || errorCode.isEmpty()) {
            throw new IllegalArgumentException("LiquibaseErrors.enrich: errorCode must not be null or empty");
        }
    }

    /** Non-null locale: the JVM default, as the host resolves its own bundles. */
    static Locale resolveLocale() {
        Locale defaultLocale = Locale.getDefault();
        return defaultLocale != null ? defaultLocale : Locale.ROOT;
    }

    /**
     * Holds language tags whose bundles were already probed; adding before the probe means
     * concurrent callers warn at most once per tag.
     */
    private static final Set<String> WARNED_LOCALES = ConcurrentHashMap.newKeySet();

    /**
     * Logs a WARNING when no configured bundle resolves to a bundle in the requested
     * locale's language. Each locale is checked at most once per JVM.
     */
    private static void warnIfLocaleUnsupported(Locale locale) {
        // ROOT and empty-language locales always fall back to the base bundle, so there is nothing
        // to warn about.
        // The base bundles are English, so English needs no bundle of its own.
        if (locale == null || locale == Locale.ROOT || locale.getLanguage().isEmpty()
                || Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            return;
        }
        if (!WARNED_LOCALES.add(locale.toLanguageTag())) {
            return; // already checked this locale
        }
        boolean hasBundle = bundleBaseNames.stream().anyMatch(baseName -> {
            try {
                ResourceBundle b = ResourceBundle.getBundle(baseName, locale, resolveBundleClassLoader());
                // getBundle falls back to the default or base bundle, so only a language match
                // counts as support; for example, asking for "fr" and getting the base bundle is a
                // miss.
                return b.getLocale().getLanguage().equalsIgnoreCase(locale.getLanguage());
            } catch (MissingResourceException ignored) {
                return false;
            }
        });
        if (!hasBundle) {
            Scope.getCurrentScope()
                    .getLog(LiquibaseErrors.class)
                    .warning("No message bundle found for locale '" + locale.toLanguageTag()
                            + "'. Messages will use the default English bundle until a "
                            + locale.toLanguageTag()
                            + " bundle is available.");
        }
    }

    private static String resolveMessage(String errorCode, Locale locale, Object... messageArgs) {
        String key = messageKey(errorCode);
        String template = lookupKey(key, locale);
        // The missing key gets a warning, and enrichment still returns a usable message instead of
        // null.
        if (template == null) {
            warnMissingMessageKey(errorCode, locale);
            return literalFallback(errorCode, messageArgs);
        }
        return formatTemplate(key, template, locale, messageArgs);
    }

    private static String resolveSuggestion(String errorCode, Locale locale, Object... messageArgs) {
        String key = suggestionKey(errorCode);
        String template = lookupKey(key, locale);
        if (template == null) {
            // A missing suggestion is normal and is not logged; the field is set to null.
            return null;
        }
        return formatTemplate(key, template, locale, messageArgs);
    }

    /**
     * Writes the error code, message and suggestion onto {@code exception} through the setters
     * of its family, then chains {@code cause} if the exception has none.
     */
    private static <E extends Throwable & Enrichable> void applyEnrichment(
            E exception, String errorCode, String message, String suggestion, Throwable cause) {
        // Each family keeps its own package-private setters, so every class named in Enrichable's
        // permits list needs a branch here.
        if (exception instanceof EnrichableLiquibaseException lex) {
            lex.setErrorCode(errorCode);
            lex.setLocalizedMessage(message);
            lex.setSuggestion(suggestion);
        } else if (exception instanceof LiquibaseUncheckedBusinessException ube) {
            ube.setErrorCode(errorCode);
            ube.setLocalizedMessage(message);
            ube.setSuggestion(suggestion);
        } else {
            throw new IllegalStateException("LiquibaseErrors.enrich: unhandled Enrichable implementation "
                    + exception.getClass().getName() + " — add a branch here when widening "
                    + "Enrichable's permits clause");
        }
        // Runs after the fields are set; initCause throws if a cause was already initialised,
        // which the getCause check avoids except for an explicitly set null cause.
        chainCauseIfAbsent(exception, cause);
    }

    /**
     * Chain {@code cause} to {@code exception} when exception has no existing cause.
     * No-op when {@code cause} is null.
     */
    private static void chainCauseIfAbsent(Throwable exception, Throwable cause) {
        if (cause != null && exception.getCause() == null) {
            exception.initCause(cause);
        }
    }

    /**
     * Look up {@code fullKey} across the configured bundles in order. Returns the first hit;
     * null if no bundle has the key.
     */
    static String lookupKey(String fullKey, Locale locale) {
        // Each bundle is loaded lazily, and loading stops at the first hit.
        return bundleBaseNames.stream()
                .map(bundle -> lookupRaw(bundle, fullKey, locale))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Test hook: replaces the configured bundle list. Pass {@code null} or empty to reset to
     * {@link #DEFAULT_BUNDLE_BASE_NAMES}.
     */
    static void setBundleBaseNamesForTesting(List<String> names) {
        // A defensive copy keeps later changes by the caller from affecting lookups.
        bundleBaseNames = (names == null || names.isEmpty()) ? DEFAULT_BUNDLE_BASE_NAMES : List.copyOf(names);
    }

    /** Reset the configured bundle list to {@link #DEFAULT_BUNDLE_BASE_NAMES}. Paired with {@link #setBundleBaseNamesForTesting}. */
    static void resetBundleBaseNamesForTesting() {
        bundleBaseNames = DEFAULT_BUNDLE_BASE_NAMES;
    }

    /**
     * Low-level lookup in a single bundle. Returns null when the bundle or the key is missing.
     */
    static String lookupRaw(String bundleBaseName, String key, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleBaseName, locale, resolveBundleClassLoader());
            // The containsKey check avoids getString's MissingResourceException; keys inherited
            // from parent bundles also count.
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException missingBundle) {
            return null;
        }
    }

    /**
     * Resolve the classloader used to look up {@code ResourceBundle}s — prefers the Scope
     * classloader and falls back to the classloader that loaded {@link LiquibaseErrors}.
     */
    private static ClassLoader resolveBundleClassLoader() {
        ClassLoader scopeLoader = Scope.getCurrentScope().getClassLoader(true);
        // Scope classloader first, so bundles supplied by extensions on that loader can be found.
        return scopeLoader != null ? scopeLoader : LiquibaseErrors.class.getClassLoader();
    }

    private static String formatTemplate(String key, String template, Locale locale, Object... args) {
        // With no args the template is returned unformatted, so a literal "%" stays as written
        // instead of breaking String.format.
        if (args == null || args.length == 0) {
            return template;
        }
        try {
            // Templates use java.util.Formatter syntax (%s/%d); formatted with the given locale.
            return String.format(locale, template, args);
        } catch (IllegalFormatException formatException) {
            // Template-arg mismatch (wrong arg count, bad conversion char). Don't throw from the
            // enrichment path; log and return the raw template.
            Scope.getCurrentScope()
                    .getLog(LiquibaseErrors.class)
                    .warning("Failed to format i18n template for key '" + key + "': " + formatException.getMessage());
            return template;
        }
    }

    /**
     * Fallback message when the {@code error.<code>.message} key is missing from every
     * configured bundle: {@code "[<errorCode>]"}, followed by the comma-joined args when any
     * were supplied.
     */
    private static String literalFallback(String errorCode, Object... args) {
        if (args == null || args.length == 0) {
            return "[" + errorCode + "]";
        }
        // Nulls render as "null"; for example, code X1 with args ("a", null) gives "[X1] a, null".
        String argList = Arrays.stream(args)
                .map(a -> a == null ? "null" : a.toString())
                .collect(Collectors.joining(", "));
        return "[" + errorCode + "] " + argList;
    }

    /**
     * Logs a WARNING when a {@code .message} key is missing from the resource bundles.
     * Does not throw, so the caller's exception still gets thrown.
     */
    private static void warnMissingMessageKey(String errorCode, Locale locale) {
        Scope.getCurrentScope()
                .getLog(LiquibaseErrors.class)
                .warning("Missing i18n key '" + messageKey(errorCode) + "' (locale " + locale
                        + ") — rendering literal fallback. Add the key to liquibase-core.properties or "
                        + "liquibase-pro.properties and to docs/error-codes/REGISTRY.md.");
    }

    private static String messageKey(String errorCode) {
        return KEY_PREFIX + errorCode + MESSAGE_SUFFIX;
    }

    private static String suggestionKey(String errorCode) {
        return KEY_PREFIX + errorCode + SUGGESTION_SUFFIX;
    }

}
