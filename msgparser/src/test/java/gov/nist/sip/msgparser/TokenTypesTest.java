/*
 * Checks that generated token-type interfaces agree. tokens collects every public field whose int
 * value is at most max into a map sorted by name. The three lexer interfaces must match exactly,
 * and the parser interface must equal the lexer's tokens numbered up to 33.
 */
package gov.nist.sip.msgparser;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class TokenTypesTest {

    private static Map<String, Integer> tokens(Class<?> type, int max) throws Exception {
        Map<String, Integer> result = new TreeMap<>();
        for (Field f : type.getFields())
            if (f.getInt(null) <= max)
                result.put(f.getName(), f.getInt(null));
        return result;
    }

    @Test
    public void interfacesAgreeNameForNameAndNumberForNumber() throws Exception {
        Map<String, Integer> keyField = tokens(key_fieldLexerTokenTypes.class, Integer.MAX_VALUE);
        assertEquals(keyField, tokens(pgp_LexerTokenTypes.class, Integer.MAX_VALUE));
        assertEquals(keyField, tokens(method_keywordLexerTokenTypes.class, Integer.MAX_VALUE));
        // A lexer token numbered 34 or higher is left out, and the parser must define exactly the
        // remaining names with the same numbers.
        assertEquals(tokens(key_fieldLexerTokenTypes.class, 33),
            tokens(parser_utilParserTokenTypes.class, Integer.MAX_VALUE));
    }
}
