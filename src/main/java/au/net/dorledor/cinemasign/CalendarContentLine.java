package au.net.dorledor.cinemasign;

public final class CalendarContentLine {
    public final java.util.HashMap parameters = new java.util.HashMap();
    public final String name;
    public final String value;

    /**
     * Splits NAME;PARAM=value:VALUE at the first colon outside double quotes. A line with no such
     * colon throws.
     */
    public CalendarContentLine(String line) {
        int colonIndex;
        int i = 0;
        int inQuotes = 0;
        // Find the first colon that is not inside a double-quoted parameter value.
        while (true) {
            if (i >= line.length()) {
                colonIndex = -1;
                break;
            }

            // Each quote toggles the in-quotes state.
            if (line.charAt(i) == '"') {
                inQuotes ^= 1;
            }

            if (line.charAt(i) == ':' && inQuotes == 0) {
                colonIndex = i;
                break;
            }

            ++i;
        }

        if (colonIndex < 0) {
            throw new IllegalArgumentException("Invalid calendar content line.");
        } else {
            // Only a semicolon outside double quotes, one followed by an even number of quotes,
            // splits.
            String[] propertyParts = line.substring(0, colonIndex).split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            this.name = propertyParts[0].toUpperCase(java.util.Locale.US);
            this.value = line.substring(colonIndex + 1);
            int propertyIndex = 1;
            for (i = propertyParts.length; propertyIndex < i; ++propertyIndex) {
                // The limit of 2 keeps any further '=' inside the value. A parameter with no '='
                // throws.
                String[] pair = propertyParts[propertyIndex].split("=", 2);
                if (pair.length != 2) {
                    throw new IllegalArgumentException("Invalid calendar property parameter.");
                }

                // Keys are upper-cased and values keep their case, with only a leading or trailing
                // quote removed. A repeated key keeps the last value.
                this.parameters.put(pair[0].toUpperCase(java.util.Locale.US), pair[1].replaceAll("^\"|\"$", ""));
            }
        }
    }
}
