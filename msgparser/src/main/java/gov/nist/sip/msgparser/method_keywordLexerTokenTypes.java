/*
 * Declares a fixed table of named int codes that any implementing class can use without
 * qualification. Other code can refer to them as method_keywordLexerTokenTypes.NAME. The values
 * are 1 for EOF, then every integer from 3 through 206 with no gaps and no repeats, so each code
 * maps back to exactly one name. Codes 1 and 3 through 33 match parser_utilParserTokenTypes name
 * for name, so for those entries a code from either table means the same thing.
 */
package gov.nist.sip.msgparser;

public interface method_keywordLexerTokenTypes {
    /**
     * Interface fields are implicitly public, static and final, so these modifiers change nothing.
     * Each value is a compile-time constant that the compiler copies into every class that uses
     * it, so renumbering an entry leaves those classes holding the old number until they are
     * recompiled.
     */
    public final static int EOF = 1;
    /**
     * No entry in this table holds the value 2. A new entry must not reuse an existing number: two
     * names with one value could not both be case labels in the same switch, and a code could no
     * longer be mapped back to a single name.
     */
    public final static int NULL_TREE_LOOKAHEAD = 3;
    /**
     * The entries from here through RETURN at 33 have the same names and numbers as
     * parser_utilParserTokenTypes. Changing one side without the other makes a code from one table
     * stand for a different name in the other.
     */
    public final static int ALPHA = 4;
    public final static int DIGIT = 5;
    public final static int UNDERSCORE = 6;
    public final static int PLUS = 7;
    public final static int MINUS = 8;
    public final static int QUOTE = 9;
    public final static int EXCLAMATION = 10;
    public final static int PERCENT = 11;
    public final static int TILDE = 12;
    public final static int BACK_QUOTE = 13;
    public final static int STAR = 14;
    public final static int DOT = 15;
    public final static int QUESTION = 16;
    public final static int L_CURLY = 17;
    public final static int R_CURLY = 18;
    public final static int COLON = 19;
    public final static int DOUBLEQUOTE = 20;
    public final static int L_SQUARE_BRACKET = 21;
    public final static int R_SQUARE_BRACKET = 22;
    public final static int L_PAREN = 23;
    public final static int R_PAREN = 24;
    public final static int BACK_SLASH = 25;
    public final static int LESS_THAN = 26;
    public final static int GREATER_THAN = 27;
    public final static int SLASH = 28;
    public final static int SP = 29;
    public final static int HT = 30;
    public final static int EQUALS = 31;
    public final static int NUMBER = 32;
    public final static int RETURN = 33;
    /**
     * LPAREN at 34 is a separate code from L_PAREN at 23, so a check against one never matches a
     * token tagged with the other. The same split holds for DOUBLE_QUOTE at 123 against
     * DOUBLEQUOTE at 20, and for BACKSLASH at 206 against BACK_SLASH at 25.
     */
    public final static int LPAREN = 34;
    public final static int RPAREN = 35;
    public final static int POUND = 36;
    public final static int SEMICOLON = 37;
    public final static int ISUB = 38;
    public final static int POSTDIAL = 39;
    public final static int PROVIDER_TAG = 40;
    public final static int PHONE_CONTEXT_TAG = 41;
    public final static int ID = 42;
    public final static int AND = 43;
    public final static int DOLLAR = 44;
    public final static int AT = 45;
    public final static int COMMA = 46;
    public final static int SIP = 47;
    public final static int TRANSPORT = 48;
    public final static int UDP = 49;
    public final static int TCP = 50;
    public final static int USER = 51;
    public final static int PHONE = 52;
    public final static int IP = 53;
    public final static int METHOD = 54;
    public final static int REGISTER = 55;
    public final static int ACK = 56;
    public final static int OPTIONS = 57;
    public final static int BYE = 58;
    public final static int INVITE = 59;
    public final static int CANCEL = 60;
    public final static int TTL = 61;
    public final static int MADDR = 62;
    public final static int NULL = 63;
    /**
     * The names ending in _COLON fill the consecutive range 64 to 109, and
     * AUTHENTICATION_INFO_COLON stands apart at 122. A range test such as code >= 64 && code <=
     * 109 therefore covers every colon name except that one.
     */
    public final static int SUPPORTED_COLON = 64;
    public final static int CALL_INFO_COLON = 65;
    public final static int ACCEPT_ENCODING_COLON = 66;
    public final static int ACCEPT_LANGUAGE_COLON = 67;
    public final static int CALL_ID_COLON = 68;
    public final static int MIME_VERSION_COLON = 69;
    public final static int CSEQ_COLON = 70;
    public final static int DATE_COLON = 71;
    public final static int ENCRYPTION_COLON = 72;
    public final static int FROM_COLON = 73;
    public final static int RECORD_ROUTE_COLON = 74;
    public final static int TIMESTAMP_COLON = 75;
    public final static int TO_COLON = 76;
    public final static int ACCEPT_COLON = 77;
    public final static int VIA_COLON = 78;
    public final static int ORGANIZATION_COLON = 79;
    public final static int REQUIRE_COLON = 80;
    public final static int USER_AGENT_COLON = 81;
    public final static int CONTACT_COLON = 82;
    public final static int ALERT_INFO_COLON = 83;
    public final static int ALSO_COLON = 84;
    public final static int IN_REPLY_TO_COLON = 85;
    public final static int AUTHORIZATION_COLON = 86;
    public final static int HIDE_COLON = 87;
    public final static int MAX_FORWARDS_COLON = 88;
    public final static int PRIORITY_COLON = 89;
    public final static int PROXY_AUTHORIZATION_COLON = 90;
    public final static int PROXY_REQUIRE_COLON = 91;
    public final static int ROUTE_COLON = 92;
    public final static int RESPONSE_KEY_COLON = 93;
    public final static int SUBJECT_COLON = 94;
    public final static int CONTENT_DISPOSITION_COLON = 95;
    public final static int CONTENT_LANGUAGE_COLON = 96;
    public final static int EXPIRES_COLON = 97;
    public final static int ALLOW_COLON = 98;
    public final static int CONTENT_TYPE_COLON = 99;
    public final static int CONTENT_ENCODING_COLON = 100;
    public final static int CONTENT_LENGTH_COLON = 101;
    public final static int ERROR_INFO_COLON = 102;
    public final static int PROXY_AUTHENTICATE_COLON = 103;
    public final static int SERVER_COLON = 104;
    public final static int UNSUPPORTED_COLON = 105;
    public final static int RETRY_AFTER_COLON = 106;
    public final static int WARNING_COLON = 107;
    public final static int WWW_AUTHENTICATE_COLON = 108;
    public final static int HEADER_NAME_COLON = 109;
    public final static int AUTHENTICATION_INFO = 110;
    public final static int RENDER = 111;
    public final static int SESSION = 112;
    public final static int ICON = 113;
    public final static int ALERT = 114;
    public final static int HANDLING = 115;
    public final static int OPTIONAL = 116;
    public final static int REQUIRED = 117;
    public final static int PURPOSE = 118;
    public final static int INFO = 119;
    public final static int CARD = 120;
    public final static int Q = 121;
    public final static int AUTHENTICATION_INFO_COLON = 122;
    public final static int DOUBLE_QUOTE = 123;
    public final static int TAG = 124;
    public final static int HIDDEN = 125;
    public final static int RECEIVED = 126;
    public final static int BRANCH = 127;
    public final static int BASIC = 128;
    public final static int PGP = 129;
    public final static int DIGEST = 130;
    public final static int CNONCE = 131;
    public final static int USERNAME = 132;
    public final static int URI = 133;
    public final static int RESPONSE = 134;
    public final static int NC = 135;
    public final static int SIGNED_BY = 136;
    public final static int SIGNATURE = 137;
    public final static int DURATION = 138;
    public final static int GMT = 139;
    public final static int MON = 140;
    public final static int TUE = 141;
    public final static int WED = 142;
    public final static int THU = 143;
    public final static int FRI = 144;
    public final static int SAT = 145;
    public final static int SUN = 146;
    /**
     * The month names JAN to DEC take 147 through 158 in calendar order, so for these twelve
     * entries code - JAN + 1 gives the month number. For example, MAR is 149, and 149 - 147 + 1 =
     * 3. The day names MON to SUN likewise fill 140 to 146 in order.
     */
    public final static int JAN = 147;
    public final static int FEB = 148;
    public final static int MAR = 149;
    public final static int APR = 150;
    public final static int MAY = 151;
    public final static int JUN = 152;
    public final static int JUL = 153;
    public final static int AUG = 154;
    public final static int SEP = 155;
    public final static int OCT = 156;
    public final static int NOV = 157;
    public final static int DEC = 158;
    /**
     * ROUTE at 159 is distinct from ROUTE_COLON at 92. Likewise EXPIRES at 169 differs from
     * EXPIRES_COLON at 97, and AUTHENTICATION_INFO at 110 differs from AUTHENTICATION_INFO_COLON
     * at 122, so the bare and colon forms never compare equal.
     */
    public final static int ROUTE = 159;
    public final static int HOP = 160;
    public final static int EMERGENCY = 161;
    public final static int URGENT = 162;
    public final static int NORMAL = 163;
    public final static int NON_URGENT = 164;
    public final static int STAR_FLAG = 165;
    public final static int ACTION = 166;
    public final static int PROXY = 167;
    public final static int REDIRECT = 168;
    public final static int EXPIRES = 169;
    public final static int VERSION = 170;
    public final static int ALGORITHM = 171;
    public final static int NONCE = 172;
    public final static int PUBKEY = 173;
    public final static int REALM = 174;
    public final static int QOP = 175;
    public final static int OPAQUE = 176;
    public final static int DOMAIN = 177;
    public final static int STALE = 178;
    /**
     * The fourteen names ending in _EQUALS run from 179 through 192, while M_EQUALS sits apart at
     * 199.
     */
    public final static int S_EQUALS = 179;
    public final static int I_EQUALS = 180;
    public final static int U_EQUALS = 181;
    public final static int E_EQUALS = 182;
    public final static int P_EQUALS = 183;
    public final static int C_EQUALS = 184;
    public final static int B_EQUALS = 185;
    public final static int T_EQUALS = 186;
    public final static int K_EQUALS = 187;
    public final static int A_EQUALS = 188;
    public final static int O_EQUALS = 189;
    public final static int V_EQUALS = 190;
    public final static int Z_EQUALS = 191;
    public final static int R_EQUALS = 192;
    public final static int D = 193;
    public final static int H = 194;
    public final static int M = 195;
    public final static int S = 196;
    public final static int PROMPT = 197;
    public final static int BASE64 = 198;
    public final static int M_EQUALS = 199;
    public final static int NUM = 200;
    public final static int HAT = 201;
    public final static int BAR = 202;
    public final static int IN = 203;
    public final static int IPV4 = 204;
    public final static int IPV6 = 205;
    /**
     * BACKSLASH at 206 is the highest code in the table, so an array indexed directly by code
     * needs length 207 to hold every entry.
     */
    public final static int BACKSLASH = 206;
}
