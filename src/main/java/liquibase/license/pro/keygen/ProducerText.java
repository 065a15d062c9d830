package liquibase.license.pro.keygen;

/**
 * Makes license fields this jar prints but does not write safe to print.
 *
 * <p>Every control character becomes a space, so a field cannot carry its own line breaks,
 * and the markup delimiters {@code @|} and {@code |@} are broken up with a space so the
 * text cannot open or close markup of its own.
 */
final class ProducerText {

    private ProducerText() {
    }

    /** The text made safe to print, or null when there was none to make safe. */
    static String safe(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder plain = new StringBuilder(text.length());
        // Code points are used so surrogate pairs stay intact. Every control character, including
        // tab and newline, becomes one space.
        text.codePoints().forEach(codePoint -> plain.appendCodePoint(Character.isISOControl(codePoint) ? ' ' : codePoint));
        // The delimiters are broken up after control characters are replaced, so a delimiter split
        // by a control character is also caught once that character becomes a space.
        return plain.toString()
                .replace("@|", "@ |")
                .replace("|@", "| @");
    }
}
