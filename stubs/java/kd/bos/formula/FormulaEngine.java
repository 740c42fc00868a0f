// Stand-in for the host platform: the variables (field names) a formula reads.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "TRUE", "FALSE");

    public static String[] extractVariables(String formula) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher matcher = TOKEN.matcher(formula);
        while (matcher.find()) {
            String name = matcher.group(1);
            // quoted texts, function names and keywords are not variables
            if (name != null && matcher.group(2) == null && !KEYWORDS.contains(name.toUpperCase())) {
                variables.add(name);
            }
        }
        return variables.toArray(new String[0]);
    }
}
