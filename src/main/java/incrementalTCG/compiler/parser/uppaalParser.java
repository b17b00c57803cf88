/*
 * Parses a C-like declaration language: constants, typedefs, channels, scalar and array variables
 * with optional initializers, and functions whose bodies are statement lists. It also parses a
 * separate comma list of identifier-colon-type guard declarations. Each rule method reads one
 * token of lookahead, matches tokens and calls sub-rules in recursive descent, and passes what it
 * recognizes to the shared helper. Declarations are registered in the helper, while types,
 * expressions and operator tokens are returned up the call chain to the rule that uses them. Each
 * rule catches its own RecognitionException, reports it into the helper through
 * displayRecognitionError and resynchronizes using follow sets, so parsing goes on and may return
 * null values.
 */
package main.scala.incrementalTCG.compiler.parser;

import java.util.LinkedList;

import main.scala.incrementalTCG.ast.Expression;
import main.scala.incrementalTCG.ast.IdentifierExpression;
import main.scala.incrementalTCG.ast.SimpleType;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class uppaalParser extends Parser {
    /**
     * Indexed by token type: entry i is the display name of type i, so the order must match the
     * int constants below. The first four fill the runtime's reserved types 0 to 3, and index 62
     * names the '?' literal. getErrorMessage reads this array through getTokenNames to print the
     * expected and found tokens.
     */
    public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "FLOAT_OR_INT_OR_RANGE", "LINE_COMMENT", "T_AMP", "T_AND", "T_ANDASS", "T_ASS", "T_BAR", "T_CBRL", "T_CBRR", "T_CHAN", "T_CLOCK", "T_COLON", "T_COMMA", "T_COMMENT", "T_CONST", "T_DAMP", "T_DIGIT", "T_DIV", "T_DIVASS", "T_EQ", "T_EQUAL", "T_FALSE", "T_FLOATNUMBER", "T_GREATER", "T_GREATEREQ", "T_IDENTIFIER", "T_INT", "T_INTNUMBER", "T_LETTER", "T_LPAREN", "T_LSHASS", "T_LSQPAREN", "T_MASS", "T_MINUS", "T_MOD", "T_MODASS", "T_MUL", "T_MULASS", "T_NEG", "T_NEQ", "T_NOT", "T_OR", "T_ORASS", "T_PLUS", "T_POINT", "T_PSASS", "T_RPAREN", "T_RSHASS", "T_RSQPAREN", "T_SEMICOLON", "T_SMALLER", "T_SMALLEREQ", "T_STRINGLITERAL", "T_TRUE", "T_TYPEDEF", "T_VOID", "T_WS", "T_XORASS", "'?'" };
    /**
     * This is what input.LA(1) yields past the end of the stream. No rule here tests for it, so it
     * ends each loop only because it is in none of the lookahead sets.
     */
    public static final int EOF = -1;
    /**
     * The only literal token type; identifierExpression matches it as the '?' suffix. It comes
     * after every named type, which puts it at the last index of tokenNames.
     */
    public static final int T__62 = 62;
    /**
     * These token type codes must equal the codes the token stream delivers. Several lookahead
     * tests below compare ranges such as T_IDENTIFIER to T_INT, which relies on neighbouring codes
     * staying adjacent.
     */
    public static final int FLOAT_OR_INT_OR_RANGE = 4;
    public static final int LINE_COMMENT = 5;
    public static final int T_AMP = 6;
    public static final int T_AND = 7;
    public static final int T_ANDASS = 8;
    public static final int T_ASS = 9;
    public static final int T_BAR = 10;
    public static final int T_CBRL = 11;
    public static final int T_CBRR = 12;
    /**
     * T_CHAN and T_CLOCK are adjacent, and declarations tests them as one range.
     */
    public static final int T_CHAN = 13;
    public static final int T_CLOCK = 14;
    public static final int T_COLON = 15;
    public static final int T_COMMA = 16;
    public static final int T_COMMENT = 17;
    public static final int T_CONST = 18;
    public static final int T_DAMP = 19;
    public static final int T_DIGIT = 20;
    public static final int T_DIV = 21;
    public static final int T_DIVASS = 22;
    public static final int T_EQ = 23;
    public static final int T_EQUAL = 24;
    public static final int T_FALSE = 25;
    public static final int T_FLOATNUMBER = 26;
    /**
     * T_GREATER and T_GREATEREQ are adjacent, which the operator lookahead in expression tests as
     * a single range.
     */
    public static final int T_GREATER = 27;
    public static final int T_GREATEREQ = 28;
    public static final int T_IDENTIFIER = 29;
    public static final int T_INT = 30;
    public static final int T_INTNUMBER = 31;
    public static final int T_LETTER = 32;
    public static final int T_LPAREN = 33;
    public static final int T_LSHASS = 34;
    public static final int T_LSQPAREN = 35;
    public static final int T_MASS = 36;
    /**
     * T_MINUS and T_MOD are adjacent; expression's lookahead also relies on that range.
     */
    public static final int T_MINUS = 37;
    public static final int T_MOD = 38;
    public static final int T_MODASS = 39;
    public static final int T_MUL = 40;
    public static final int T_MULASS = 41;
    public static final int T_NEG = 42;
    public static final int T_NEQ = 43;
    public static final int T_NOT = 44;
    public static final int T_OR = 45;
    public static final int T_ORASS = 46;
    public static final int T_PLUS = 47;
    public static final int T_POINT = 48;
    public static final int T_PSASS = 49;
    public static final int T_RPAREN = 50;
    public static final int T_RSHASS = 51;
    public static final int T_RSQPAREN = 52;
    public static final int T_SEMICOLON = 53;
    /**
     * T_SMALLER and T_SMALLEREQ form the third range in expression's operator test.
     */
    public static final int T_SMALLER = 54;
    public static final int T_SMALLEREQ = 55;
    public static final int T_STRINGLITERAL = 56;
    public static final int T_TRUE = 57;
    /**
     * T_TYPEDEF and T_VOID are adjacent, and declarations tests them as one range.
     */
    public static final int T_TYPEDEF = 58;
    public static final int T_VOID = 59;
    public static final int T_WS = 60;
    public static final int T_XORASS = 61;

    /**
     * Returns a new empty array on each call, because this parser calls no other parser.
     */
    public Parser[] getDelegates() {
        return new Parser[] {};
    }

    /**
     * Creates a fresh RecognizerSharedState, so this parser gets its own follow stack,
     * error-recovery flag and error count.
     */
    public uppaalParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    /**
     * Lets the caller supply the state object. This parser then reads and writes that object's
     * follow stack and error flags in place.
     */
    public uppaalParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }


    /**
     * Returns the static array itself, so a write into the result would change error text for
     * every instance of this parser.
     */
    public String[] getTokenNames() { return uppaalParser.tokenNames; }
    public String getGrammarFileName() { return "D:\\svn\\PublicFBTCG\\trunk\\momut\\timedautomata\\src\\incrementalTCG\\compiler\\parser\\uppaal.g"; }


    /**
     * The only place in this class where parse results accumulate: declarations, types,
     * expressions, statements and errors all go through its methods. It is created with the parser
     * and never replaced, so one instance collects results across every rule call made on it.
     */
    public final UppaalParserHelper helper = new UppaalParserHelper();

    /** Collects recognition errors in the helper instead of printing them. */
    public void displayRecognitionError(String[] tokenNames, RecognitionException e)
    { 
        // The runtime's reportError calls this only when the parser is not already recovering, and
        // a successful match ends recovery. A run of errors before the next matched token
        // therefore yields one entry.
        String hdr = getErrorHeader(e);
        String msg = getErrorMessage(e, tokenNames);
        // The header holds the offending token's position, so the helper receives position and
        // message text separately.
        helper.addError(hdr, msg);
    }

    // $ANTLR start "guardDeclarations"
    // guardDeclarations : guardDeclaration ( T_COMMA guardDeclaration )* ;
    public final void guardDeclarations() throws RecognitionException {
        // Accepts one or more pairs separated by T_COMMA, e.g. "x : int, c : clock" registers x
        // and then c. A trailing comma makes the next guardDeclaration fail at its T_IDENTIFIER
        // match; that rule then reports and recovers on its own.
        try {
            {
                // pushFollow records what may come after this sub-rule, so the sub-rule's recover
                // can resync to a comma or to what the callers expect. Each pushFollow must be
                // paired with the state._fsp-- that follows the call, or the follow stack drifts.
                pushFollow(FOLLOW_guardDeclaration_in_guardDeclarations61);
                guardDeclaration();
                state._fsp--;

                loop1:
                while (true) {
                    int alt1 = 2;
                    // Only T_COMMA continues the list. Any other token, including the end of
                    // input, ends it and stays unread for the caller.
                    int LA1_0 = input.LA(1);
                    if ( (LA1_0==T_COMMA) ) {
                        alt1 = 1;
                    }
                    switch (alt1) {
                        case 1 :
                        {
                            match(input,T_COMMA,FOLLOW_T_COMMA_in_guardDeclarations64);
                            pushFollow(FOLLOW_guardDeclaration_in_guardDeclarations66);
                            guardDeclaration();
                            state._fsp--;
                        }
                        break;

                        default :
                            break loop1;
                    }
                }
            }

        }
        catch (RecognitionException re) {
            // reportError records the error and enters recovery mode. recover then consumes tokens
            // until it reaches one that can follow some rule still on the follow stack, so this
            // method returns normally and its caller keeps parsing.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "guardDeclarations"


    // $ANTLR start "guardDeclaration"
    // guardDeclaration : varid= T_IDENTIFIER T_COLON t= simpletype ;
    public final void guardDeclaration() throws RecognitionException {
        Token varid=null;
        SimpleType t = null;

        try {
            {
                // The token itself, not its text, is kept and passed on, so the helper receives
                // both the name and its source position.
                varid=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_guardDeclaration80);
                match(input,T_COLON,FOLLOW_T_COLON_in_guardDeclaration82);
                pushFollow(FOLLOW_simpletype_in_guardDeclaration86);
                // simpletype catches its own errors, so after a bad type t is null and addVariable
                // below still runs with that null.
                t=simpletype();
                state._fsp--;

                // In variableOrFunctionDeclaration the third argument carries an array size and
                // the fifth an initializer. A guard variable gets neither, and the fourth argument
                // is null at every call in this class.
                helper.addVariable(varid, t, null, null, null);
            }

        }
        catch (RecognitionException re) {
            // If a match here throws, control jumps past addVariable, so nothing is registered for
            // this pair.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "guardDeclaration"


    // $ANTLR start "declarations"
    // declarations : ( declaration )* ;
    public final void declarations() throws RecognitionException {
        try {
            {
                loop2:
                while (true) {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);
                    // The lookahead covers T_CHAN, T_CLOCK, T_CONST, T_IDENTIFIER, T_INT,
                    // T_TYPEDEF and T_VOID, tested as ranges over adjacent codes. Anything else
                    // ends the loop, so empty input is accepted and nothing after the last
                    // declaration is consumed.
                    if ( ((LA2_0 >= T_CHAN && LA2_0 <= T_CLOCK)||LA2_0==T_CONST||(LA2_0 >= T_IDENTIFIER && LA2_0 <= T_INT)||(LA2_0 >= T_TYPEDEF && LA2_0 <= T_VOID)) ) {
                        alt2 = 1;
                    }
                    switch (alt2) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_declaration_in_declarations102);
                            // Each declaration registers itself in the helper; this loop keeps no
                            // results of its own.
                            declaration();
                            state._fsp--;

                        }
                        break;

                        default :
                            break loop2;
                    }
                }
            }

        }
        catch (RecognitionException re) {
            // The loop itself has no match call, and each declaration catches its own errors, so
            // one bad declaration does not stop the ones after it.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "declarations"


    // $ANTLR start "declaration"
    // declaration : ( constantDeclaration | typeDeclaration | channelDeclaration | variableOrFunctionDeclaration );
    public final void declaration() throws RecognitionException {
        try {
            {
                int alt3=4;
                // One token picks the branch. T_CONST, T_TYPEDEF and T_CHAN each start one rule,
                // while T_CLOCK, T_IDENTIFIER, T_INT and T_VOID all begin a type and so share the
                // variable-or-function branch.
                switch ( input.LA(1) ) {
                    case T_CONST:
                    {
                        alt3=1;
                    }
                    break;
                    case T_TYPEDEF:
                    {
                        alt3=2;
                    }
                    break;
                    case T_CHAN:
                    {
                        alt3=3;
                    }
                    break;
                    case T_CLOCK:
                    case T_IDENTIFIER:
                    case T_INT:
                    case T_VOID:
                    {
                        alt3=4;
                    }
                    break;
                    default:
                        // declarations tests the same seven tokens before calling, so this is
                        // reached only when declaration is called directly on another token. The
                        // catch below reports it and nothing is registered.
                        NoViableAltException nvae =
                                new NoViableAltException("", 3, 0, input);

                        throw nvae;
                }

                switch (alt3) {
                    case 1 :
                    {
                        pushFollow(FOLLOW_constantDeclaration_in_declaration115);
                        constantDeclaration();
                        state._fsp--;

                    }
                    break;
                    case 2 :
                    {
                        pushFollow(FOLLOW_typeDeclaration_in_declaration121);
                        typeDeclaration();
                        state._fsp--;

                    }
                    break;
                    case 3 :
                    {
                        pushFollow(FOLLOW_channelDeclaration_in_declaration131);
                        channelDeclaration();
                        state._fsp--;

                    }
                    break;
                    case 4 :
                    {
                        pushFollow(FOLLOW_variableOrFunctionDeclaration_in_declaration138);
                        variableOrFunctionDeclaration();
                        state._fsp--;

                    }
                    break;

                }

            }

        }
        catch (RecognitionException re) {
            // After recovery, declarations re-tests its lookahead, so parsing resumes at the next
            // token that can start a declaration, or stops.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "declaration"


    // $ANTLR start "variableOrFunctionDeclaration"
    // variableOrFunctionDeclaration : t= simpletype varid= T_IDENTIFIER ( T_LPAREN argumentList T_RPAREN functionBody | T_LSQPAREN e= expression T_RSQPAREN T_SEMICOLON | ( T_EQUAL expr= expression )? T_SEMICOLON );
    public final void variableOrFunctionDeclaration() throws RecognitionException {
        Token varid=null;
        SimpleType t = null;
        Expression e = null;
        Expression expr = null;

        try {
            {
                // All three forms start with a type and a name, e.g. "int x;", "int a[4];" or
                // "void f(int n) { n = 1; }". The token after the name decides which form this is.
                pushFollow(FOLLOW_simpletype_in_variableOrFunctionDeclaration152);
                t=simpletype();
                state._fsp--;

                varid=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_variableOrFunctionDeclaration156);
                int alt5=3;
                // T_LPAREN means a function, T_LSQPAREN an array, and T_EQUAL or T_SEMICOLON a
                // scalar with or without an initializer. Any other token raises
                // NoViableAltException, which the catch below handles, and nothing is registered.
                switch ( input.LA(1) ) {
                    case T_LPAREN:
                    {
                        alt5=1;
                    }
                    break;
                    case T_LSQPAREN:
                    {
                        alt5=2;
                    }
                    break;
                    case T_EQUAL:
                    case T_SEMICOLON:
                    {
                        alt5=3;
                    }
                    break;
                    default:
                        NoViableAltException nvae =
                                new NoViableAltException("", 5, 0, input);

                        throw nvae;
                }

                switch (alt5) {
                    case 1 :
                    {
                        // This runs before the argument list and body are parsed, so every
                        // addArgument and addStatement call they make happens while this function
                        // is open in the helper.
                        helper.beginParseFunction(varid, t);
                        match(input,T_LPAREN,FOLLOW_T_LPAREN_in_variableOrFunctionDeclaration173);
                        pushFollow(FOLLOW_argumentList_in_variableOrFunctionDeclaration175);
                        // The argument list may be empty, and argumentList consumes nothing in
                        // that case, so "f()" goes straight to T_RPAREN.
                        argumentList();
                        state._fsp--;

                        match(input,T_RPAREN,FOLLOW_T_RPAREN_in_variableOrFunctionDeclaration177);
                        pushFollow(FOLLOW_functionBody_in_variableOrFunctionDeclaration179);
                        functionBody();
                        state._fsp--;

                    }
                    break;
                    case 2 :
                    {
                        match(input,T_LSQPAREN,FOLLOW_T_LSQPAREN_in_variableOrFunctionDeclaration185);
                        pushFollow(FOLLOW_expression_in_variableOrFunctionDeclaration189);
                        // Only one bracketed size is read, so a variable here has at most one
                        // dimension.
                        e=expression();
                        state._fsp--;

                        match(input,T_RSQPAREN,FOLLOW_T_RSQPAREN_in_variableOrFunctionDeclaration191);
                        match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_variableOrFunctionDeclaration193);
                        // An array gets its size as the third argument and no initializer, because
                        // T_SEMICOLON must follow T_RSQPAREN; "int a[4] = ..." fails at that
                        // match.
                        helper.addVariable(varid, t, e, null, null);
                    }
                    break;
                    case 3 :
                    {
                        int alt4=2;
                        int LA4_0 = input.LA(1);
                        // T_EQUAL is the only token that starts an initializer; with T_SEMICOLON
                        // next, expr stays null.
                        if ( (LA4_0==T_EQUAL) ) {
                            alt4=1;
                        }
                        switch (alt4) {
                            case 1 :
                            {
                                match(input,T_EQUAL,FOLLOW_T_EQUAL_in_variableOrFunctionDeclaration208);
                                pushFollow(FOLLOW_expression_in_variableOrFunctionDeclaration212);
                                expr=expression();
                                state._fsp--;

                            }
                            break;

                        }

                        match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_variableOrFunctionDeclaration216);
                        // "int x;" registers x with null size and null initializer, while "int x =
                        // 3;" passes the tree for 3 as the fifth argument.
                        helper.addVariable(varid, t, null, null, expr);


                    }
                    break;

                }

            }

        }
        catch (RecognitionException re) {
            // If the error happens after beginParseFunction, the finally block below still closes
            // the function in the helper.
            reportError(re);
            recover(input,re);
        }
        finally {
            // This runs on every exit: after a function, after the array and scalar branches where
            // beginParseFunction was never called, and after a caught error.
            helper.endParseFunction();
        }
    }
    // $ANTLR end "variableOrFunctionDeclaration"


    // $ANTLR start "argumentList"
    // argumentList : ( ( T_CONST )? t= simpletype Tid= T_IDENTIFIER ( T_COMMA ( T_CONST )? t2= simpletype Tid2= T_IDENTIFIER )* )? ;
    public final void argumentList() throws RecognitionException {
        Token constToken=null;
        Token Tid=null;
        Token constToken2=null;
        Token Tid2=null;
        SimpleType t = null;
        SimpleType t2 = null;

        try {
            {
                int alt8=2;
                int LA8_0 = input.LA(1);
                // The list is optional. It starts only with T_CONST or a type token (T_CLOCK,
                // T_IDENTIFIER, T_INT, T_VOID); otherwise nothing is consumed and no arguments are
                // added.
                if ( (LA8_0==T_CLOCK||LA8_0==T_CONST||(LA8_0 >= T_IDENTIFIER && LA8_0 <= T_INT)||LA8_0==T_VOID) ) {
                    alt8=1;
                }
                switch (alt8) {
                    case 1 :
                    {
                        {
                            int alt6=2;
                            int LA6_0 = input.LA(1);
                            if ( (LA6_0==T_CONST) ) {
                                alt6=1;
                            }
                            switch (alt6) {
                                case 1 :
                                {
                                    // constToken stays null unless T_CONST is present, and the
                                    // helper receives the token itself as the const marker.
                                    constToken=(Token)match(input,T_CONST,FOLLOW_T_CONST_in_argumentList246);
                                }
                                break;

                            }

                            pushFollow(FOLLOW_simpletype_in_argumentList251);
                            t=simpletype();
                            state._fsp--;

                            Tid=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_argumentList255);
                            // Each argument is registered as soon as its name is read, so the
                            // helper sees arguments in source order. e.g. "const int a, clock b"
                            // gives addArgument(a, int type, null, const token) and then
                            // addArgument(b, clock type, null, null).
                            helper.addArgument(Tid, t, null, constToken);
                            loop7:
                            while (true) {
                                int alt7=2;
                                int LA7_0 = input.LA(1);
                                // Only T_COMMA continues the list; T_RPAREN or any other token
                                // ends it and is left for the caller to match.
                                if ( (LA7_0==T_COMMA) ) {
                                    alt7=1;
                                }
                                switch (alt7) {
                                    case 1 :
                                    {
                                        match(input,T_COMMA,FOLLOW_T_COMMA_in_argumentList266);
                                        // each argument carries its own optional const marker
                                        constToken2=null;
                                        int alt6_0 = 2;
                                        int LA6_0_0 = input.LA(1);
                                        if ( (LA6_0_0==T_CONST) ) {
                                            alt6_0=1;
                                        }
                                        switch (alt6_0) {
                                            case 1 :
                                            {
                                                constToken2=(Token)match(input,T_CONST,FOLLOW_T_CONST_in_argumentList270);
                                            }
                                            break;

                                        }

                                        pushFollow(FOLLOW_simpletype_in_argumentList275);
                                        t2=simpletype();
                                        state._fsp--;

                                        Tid2=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_argumentList279);
                                        // The third argument is null at both addArgument calls, so
                                        // arguments never carry an array size here.
                                        helper.addArgument(Tid2, t2, null, constToken2);
                                    }
                                    break;

                                    default :
                                        break loop7;
                                }
                            }
                        }
                    }
                    break;

                }

            }

        }
        catch (RecognitionException re) {
            // After an error in the middle of the list, arguments already passed to the helper
            // stay registered.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "argumentList"


    // $ANTLR start "functionBody"
    // functionBody : T_CBRL s1= statement T_SEMICOLON (s2= statement T_SEMICOLON )* T_CBRR ;
    public final void functionBody() throws RecognitionException {
        Expression s1 = null;
        Expression s2 = null;

        try {
            {
                // The body needs at least one statement: T_CBRL, a statement and T_SEMICOLON, then
                // zero or more further statements each ending in T_SEMICOLON, then T_CBRR. An
                // empty body fails at the first statement.
                match(input,T_CBRL,FOLLOW_T_CBRL_in_functionBody297);
                pushFollow(FOLLOW_statement_in_functionBody301);
                s1=statement();
                state._fsp--;

                // The first statement is handed over before its T_SEMICOLON is matched, and later
                // ones after theirs. In both cases the helper receives them in source order, even
                // a null statement after an error.
                helper.addStatement(s1);
                match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_functionBody305);
                loop9:
                while (true) {
                    int alt9=2;
                    int LA9_0 = input.LA(1);
                    // The loop goes on only at a token that can begin an expression: a literal, an
                    // identifier, T_LPAREN or one of the four prefix operators. T_CBRR or anything
                    // else ends it.
                    if ( (LA9_0==T_FALSE||LA9_0==T_FLOATNUMBER||LA9_0==T_IDENTIFIER||LA9_0==T_INTNUMBER||LA9_0==T_LPAREN||LA9_0==T_MINUS||LA9_0==T_NEG||LA9_0==T_NOT||LA9_0==T_PLUS||LA9_0==T_TRUE) ) {
                        alt9=1;
                    }
                    switch (alt9) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_statement_in_functionBody310);
                            s2=statement();
                            state._fsp--;

                            match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_functionBody312);
                            helper.addStatement(s2);
                        }
                        break;

                        default :
                            break loop9;
                    }
                }

                // A missing T_CBRR is reported here; the statements already added stay in the
                // helper.
                match(input,T_CBRR,FOLLOW_T_CBRR_in_functionBody318);
            }

        }
        catch (RecognitionException re) {
            // Errors inside statements are handled there, so this catches only mismatches on the
            // braces and semicolons of the body itself.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "functionBody"


    // $ANTLR start "statement"
    // statement returns [Expression statement] : e1= expression ( assignoperator e2= expression )? ;
    public final Expression statement() throws RecognitionException {
        Expression statement = null;


        Expression e1 = null;

        Token assignOperator = null;

        Expression e2 = null;

        try {
            {
                pushFollow(FOLLOW_expression_in_statement338);
                e1=expression();
                state._fsp--;

                int alt10=2;
                int LA10_0 = input.LA(1);
                // The twelve tokens that assignoperator accepts switch to the assignment form.
                // T_EQUAL is among them, while T_EQ belongs to binoperator, so T_EQUAL here means
                // assignment and comparison goes through T_EQ inside the expression.
                if ( (LA10_0==T_ANDASS||LA10_0==T_ASS||LA10_0==T_DIVASS||LA10_0==T_EQUAL||LA10_0==T_LSHASS||LA10_0==T_MASS||LA10_0==T_MODASS||LA10_0==T_MULASS||LA10_0==T_ORASS||LA10_0==T_PSASS||LA10_0==T_RSHASS||LA10_0==T_XORASS) ) {
                    alt10=1;
                }
                switch (alt10) {
                    case 1 :
                    {
                        pushFollow(FOLLOW_assignoperator_in_statement343);
                        assignOperator=assignoperator();
                        state._fsp--;

                        pushFollow(FOLLOW_expression_in_statement348);
                        e2=expression();
                        state._fsp--;

                    }
                    break;

                }

                // This is called for both forms. Without an operator, assignOperator and e2 are
                // null; e.g. a bare call "f(1)" gives helper.statement(call tree, null, null).
                statement = helper.statement(e1, assignOperator, e2);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // If helper.statement was never reached, null is returned, and functionBody still passes
        // it to addStatement.
        return statement;
    }
    // $ANTLR end "statement"


    // $ANTLR start "channelDeclaration"
    // channelDeclaration : T_CHAN chan_a= T_IDENTIFIER ( T_LSQPAREN e= expression T_RSQPAREN )? ( T_COMMA chan_b= T_IDENTIFIER ( T_LSQPAREN e2= expression T_RSQPAREN )? )* T_SEMICOLON ;
    public final void channelDeclaration() throws RecognitionException {
        Token chan_a=null;
        Token chan_b=null;
        Expression e = null;

        Expression e2 = null;

        try {
            {
                // The form is T_CHAN, then one or more names each with an optional bracketed size,
                // separated by commas and ended by T_SEMICOLON. e.g. "chan a, b[2];" calls
                // addChannel(a, null) and then addChannel(b, tree for 2).
                match(input,T_CHAN,FOLLOW_T_CHAN_in_channelDeclaration369);
                chan_a=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_channelDeclaration373);
                int alt11=2;
                int LA11_0 = input.LA(1);
                if ( (LA11_0==T_LSQPAREN) ) {
                    alt11=1;
                }
                switch (alt11) {
                    case 1 :
                    {
                        match(input,T_LSQPAREN,FOLLOW_T_LSQPAREN_in_channelDeclaration376);
                        pushFollow(FOLLOW_expression_in_channelDeclaration380);
                        // e is the first channel's size and stays null when no brackets follow the
                        // name.
                        e=expression();
                        state._fsp--;

                        match(input,T_RSQPAREN,FOLLOW_T_RSQPAREN_in_channelDeclaration382);
                    }
                    break;

                }

                // The first channel is registered before the rest of the list is read, so it stays
                // registered even if a later name fails.
                helper.addChannel(chan_a, e);
                loop13:
                while (true) {
                    int alt13=2;
                    int LA13_0 = input.LA(1);
                    if ( (LA13_0==T_COMMA) ) {
                        alt13=1;
                    }
                    switch (alt13) {
                        case 1 :
                        {
                            match(input,T_COMMA,FOLLOW_T_COMMA_in_channelDeclaration398);
                            chan_b=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_channelDeclaration402);
                            // each channel carries its own optional array size
                            e2 = null;
                            int alt12=2;
                            int LA12_0 = input.LA(1);
                            if ( (LA12_0==T_LSQPAREN) ) {
                                alt12=1;
                            }
                            switch (alt12) {
                                case 1 :
                                {
                                    match(input,T_LSQPAREN,FOLLOW_T_LSQPAREN_in_channelDeclaration405);
                                    pushFollow(FOLLOW_expression_in_channelDeclaration409);
                                    e2=expression();
                                    state._fsp--;

                                    match(input,T_RSQPAREN,FOLLOW_T_RSQPAREN_in_channelDeclaration411);
                                }
                                break;

                            }

                            // Each later channel is registered as soon as its own optional size is
                            // read.
                            helper.addChannel(chan_b, e2);
                        }
                        break;

                        default :
                            break loop13;
                    }
                }

                // The semicolon is matched last, so the channels already added stay in the helper
                // even if it is missing.
                match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_channelDeclaration428);
            }

        }
        catch (RecognitionException re) {
            // Recovery here may skip the rest of the list; channels after the error point are not
            // registered.
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "channelDeclaration"


    // $ANTLR start "typeDeclaration"
    // typeDeclaration : T_TYPEDEF t= simpletype id= T_IDENTIFIER T_SEMICOLON ;
    public final void typeDeclaration() throws RecognitionException {
        Token id=null;
        SimpleType t = null;

        try {
            {
                // Reads T_TYPEDEF, a type and the new name, e.g. "typedef int[0,7] small;" binds
                // small to the ranged int type. Later uses of small come back through simpletype's
                // identifier branch.
                match(input,T_TYPEDEF,FOLLOW_T_TYPEDEF_in_typeDeclaration441);
                pushFollow(FOLLOW_simpletype_in_typeDeclaration445);
                t=simpletype();
                state._fsp--;

                id=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_typeDeclaration449);
                match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_typeDeclaration451);
                // This runs only after T_SEMICOLON has been matched or repaired by match's own
                // single-token recovery; if match throws, the name is not registered.
                helper.addNamedType(id, t);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "typeDeclaration"


    // $ANTLR start "constantDeclaration"
    // constantDeclaration : T_CONST t= simpletype id= T_IDENTIFIER ( T_EQUAL expr= expression )? T_SEMICOLON ;
    public final void constantDeclaration() throws RecognitionException {
        Token id=null;
        SimpleType t = null;
        Expression expr = null;

        try {
            {
                // "const int N = 5;" registers N with the int type and the tree for 5. Without
                // T_EQUAL, expr stays null and the constant is registered with no value.
                match(input,T_CONST,FOLLOW_T_CONST_in_constantDeclaration465);
                pushFollow(FOLLOW_simpletype_in_constantDeclaration469);
                t=simpletype();
                state._fsp--;

                id=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_constantDeclaration473);
                int alt14=2;
                int LA14_0 = input.LA(1);
                if ( (LA14_0==T_EQUAL) ) {
                    alt14=1;
                }
                switch (alt14) {
                    case 1 :
                    {
                        match(input,T_EQUAL,FOLLOW_T_EQUAL_in_constantDeclaration476);
                        pushFollow(FOLLOW_expression_in_constantDeclaration480);
                        expr=expression();
                        state._fsp--;

                    }
                    break;

                }

                match(input,T_SEMICOLON,FOLLOW_T_SEMICOLON_in_constantDeclaration484);
                // Registration comes after the semicolon, as in typeDeclaration, so a throwing
                // mismatch before it leaves the constant unregistered.
                helper.addNamedConstant(id, t, expr);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
    }
    // $ANTLR end "constantDeclaration"


    // $ANTLR start "simpletype"
    // simpletype returns[SimpleType type] : ( T_INT ( ( T_LSQPAREN rangeLow= expression T_COMMA rangeHigh= expression T_RSQPAREN )? ) | T_CLOCK | T_VOID | id= T_IDENTIFIER );
    public final SimpleType simpletype() throws RecognitionException {
        SimpleType type = null;


        Token id=null;
        Expression rangeLow = null;

        Expression rangeHigh = null;

        try {
            int alt16=4;
            // One token picks among four forms: T_INT with an optional range, T_CLOCK, T_VOID, or
            // an identifier naming a type.
            switch ( input.LA(1) ) {
                case T_INT:
                {
                    alt16=1;
                }
                break;
                case T_CLOCK:
                {
                    alt16=2;
                }
                break;
                case T_VOID:
                {
                    alt16=3;
                }
                break;
                case T_IDENTIFIER:
                {
                    alt16=4;
                }
                break;
                default:
                    NoViableAltException nvae =
                            new NoViableAltException("", 16, 0, input);

                    // The catch below reports this, and type stays null. Each caller passes that
                    // null on to the helper.
                    throw nvae;
            }

            switch (alt16) {
                case 1 :
                {
                    match(input,T_INT,FOLLOW_T_INT_in_simpletype504);
                    {
                        int alt15=2;
                        int LA15_0 = input.LA(1);
                        // The range is optional. A bare "int" calls intType(null, null), while
                        // "int[0,10]" reads both bounds as full expressions.
                        if ( (LA15_0==T_LSQPAREN) ) {
                            alt15=1;
                        }
                        switch (alt15) {
                            case 1 :
                            {
                                match(input,T_LSQPAREN,FOLLOW_T_LSQPAREN_in_simpletype509);
                                pushFollow(FOLLOW_expression_in_simpletype513);
                                rangeLow=expression();
                                state._fsp--;

                                // The bounds cannot run together, because expression never
                                // consumes T_COMMA; it is not among the operator tokens expression
                                // accepts.
                                match(input,T_COMMA,FOLLOW_T_COMMA_in_simpletype515);
                                pushFollow(FOLLOW_expression_in_simpletype519);
                                rangeHigh=expression();
                                state._fsp--;

                                match(input,T_RSQPAREN,FOLLOW_T_RSQPAREN_in_simpletype521);
                            }
                            break;

                        }

                        // This is reached only when both bounds or neither were read; a throwing
                        // mismatch inside the brackets skips it and leaves type null.
                        type = helper.intType(rangeLow, rangeHigh);
                    }

                }
                break;
                case 2 :
                {
                    match(input,T_CLOCK,FOLLOW_T_CLOCK_in_simpletype535);
                    type = helper.clockType();
                }
                break;
                case 3 :
                {
                    match(input,T_VOID,FOLLOW_T_VOID_in_simpletype551);
                    type = helper.voidType();
                }
                break;
                case 4 :
                {
                    id=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_simpletype561);
                    // The identifier is handed over as a token, so the helper, not this parser,
                    // decides what the name refers to.
                    type = helper.opaqueType(id);
                }
                break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // The return value is null after any error in this rule.
        return type;
    }
    // $ANTLR end "simpletype"


    // $ANTLR start "expression"
    // expression returns [Expression expr] : (e= atomExpression ( binoperator e2= atomExpression )* ) ;
    public final Expression expression() throws RecognitionException {
        Expression expr = null;


        Expression e = null;

        Token binop = null;

        Expression e2 = null;

        try {
            {
                // Atoms and operators are collected flat, in source order, with one more atom than
                // operator, and precedence is left to helper.createPrecedenceTree. e.g. "a + b *
                // c" yields expressions [a, b, c] and operators [+, *].
                LinkedList<Token> operators = new LinkedList<Token>();
                LinkedList<Expression> expressions = new LinkedList<Expression>();

                pushFollow(FOLLOW_atomExpression_in_expression591);
                e=atomExpression();
                state._fsp--;

                expressions.add(e);
                loop17:
                while (true) {
                    int alt17=2;
                    int LA17_0 = input.LA(1);
                    // The lookahead is exactly the sixteen tokens binoperator accepts, with range
                    // tests for T_GREATER to T_GREATEREQ, T_MINUS to T_MOD and T_SMALLER to
                    // T_SMALLEREQ. T_MINUS and T_PLUS count as binary here because they follow an
                    // atom.
                    if ( (LA17_0==T_AMP||LA17_0==T_AND||LA17_0==T_BAR||LA17_0==T_DAMP||LA17_0==T_DIV||LA17_0==T_EQ||(LA17_0 >= T_GREATER && LA17_0 <= T_GREATEREQ)||(LA17_0 >= T_MINUS && LA17_0 <= T_MOD)||LA17_0==T_MUL||LA17_0==T_NEQ||LA17_0==T_OR||LA17_0==T_PLUS||(LA17_0 >= T_SMALLER && LA17_0 <= T_SMALLEREQ)) ) {
                        alt17=1;
                    }
                    switch (alt17) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_binoperator_in_expression606);
                            binop=binoperator();
                            state._fsp--;

                            // The operator is stored before its right operand is parsed, which
                            // keeps both lists aligned: operator i sits between atoms i and i+1.
                            operators.add(binop);
                            pushFollow(FOLLOW_atomExpression_in_expression620);
                            e2=atomExpression();
                            state._fsp--;

                            expressions.add(e2);
                        }
                        break;

                        default :
                            break loop17;
                    }
                }

                // With a single atom the operator list is empty, and createPrecedenceTree is still
                // called. Atoms or operators that failed and recovered arrive as null entries in
                // the lists.
                expr = helper.createPrecedenceTree(expressions,operators);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return expr;
    }
    // $ANTLR end "expression"


    // $ANTLR start "atomExpression"
    // atomExpression returns [Expression expr] : (unop= op_un_pre )? ( identifierExpression | constant | T_LPAREN e= expression T_RPAREN ) ;
    public final Expression atomExpression() throws RecognitionException {
        Expression expr = null;


        Token unop = null;

        Expression e = null;

        try {
            {
                {
                    int alt18=2;
                    int LA18_0 = input.LA(1);
                    // At most one prefix operator is read: T_MINUS, T_NEG, T_NOT or T_PLUS. A
                    // second one right after it fails at the operand choice below, so "-(-x)"
                    // needs its parentheses.
                    if ( (LA18_0==T_MINUS||LA18_0==T_NEG||LA18_0==T_NOT||LA18_0==T_PLUS) ) {
                        alt18=1;
                    }
                    switch (alt18) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_op_un_pre_in_atomExpression653);
                            unop=op_un_pre();
                            state._fsp--;

                        }
                        break;

                    }

                    int alt19=3;
                    // The operand is chosen by its first token: an identifier, a literal, or
                    // T_LPAREN for a nested expression. Anything else raises NoViableAltException,
                    // and expr stays null.
                    switch ( input.LA(1) ) {
                        case T_IDENTIFIER:
                        {
                            alt19=1;
                        }
                        break;
                        case T_FALSE:
                        case T_FLOATNUMBER:
                        case T_INTNUMBER:
                        case T_TRUE:
                        {
                            alt19=2;
                        }
                        break;
                        case T_LPAREN:
                        {
                            alt19=3;
                        }
                        break;
                        default:
                            NoViableAltException nvae =
                                    new NoViableAltException("", 19, 0, input);

                            throw nvae;
                    }

                    switch (alt19) {
                        case 1 :
                        {
                            pushFollow(FOLLOW_identifierExpression_in_atomExpression670);
                            e=identifierExpression();
                            state._fsp--;

                            expr = e;
                        }
                        break;
                        case 2 :
                        {
                            pushFollow(FOLLOW_constant_in_atomExpression695);
                            e=constant();
                            state._fsp--;

                            expr = e;
                        }
                        break;
                        case 3 :
                        {
                            // Parentheses only group. The inner tree is returned as one atom for
                            // the caller's list, with no node of its own, so "(a + b) * c" reaches
                            // createPrecedenceTree as two atoms and one operator.
                            match(input,T_LPAREN,FOLLOW_T_LPAREN_in_atomExpression730);
                            pushFollow(FOLLOW_expression_in_atomExpression734);
                            e=expression();
                            state._fsp--;

                            match(input,T_RPAREN,FOLLOW_T_RPAREN_in_atomExpression736);
                            expr = e;
                        }
                        break;

                    }

                    // This is called whether or not a prefix was read, with unop null when none
                    // was, so the helper decides whether to wrap. e.g. "-x" gives unop(T_MINUS
                    // token, x) and plain "x" gives unop(null, x).
                    expr = helper.unop(unop, expr);
                }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return expr;
    }
    // $ANTLR end "atomExpression"


    // $ANTLR start "identifierExpression"
    // identifierExpression returns [IdentifierExpression expr] : id= T_IDENTIFIER ( T_LPAREN (e1= expression ( T_COMMA e2= expression )* )? T_RPAREN | T_LSQPAREN e= expression T_RSQPAREN | ) ( '?' | T_NEG | ) ;
    public final IdentifierExpression identifierExpression() throws RecognitionException {
        IdentifierExpression expr = null;


        Token id=null;
        Expression e1 = null;

        Expression e2 = null;

        Expression e = null;

        try {
            {
                id=(Token)match(input,T_IDENTIFIER,FOLLOW_T_IDENTIFIER_in_identifierExpression770);
                // The node is created first, so call arguments, an index and a sync mark can all
                // be attached to this same object as they are read.
                expr = helper.identifierExpression(id);
                int alt22=3;
                int LA22_0 = input.LA(1);
                // After the name, T_LPAREN starts a call and T_LSQPAREN an index; any other token
                // leaves a plain name and is not consumed. Only one of the two is taken, so in
                // "m[1][2]" the second bracket is left unread.
                if ( (LA22_0==T_LPAREN) ) {
                    alt22=1;
                }
                else if ( (LA22_0==T_LSQPAREN) ) {
                    alt22=2;
                }

                switch (alt22) {
                    case 1 :
                    {
                        match(input,T_LPAREN,FOLLOW_T_LPAREN_in_identifierExpression781);
                        int alt21=2;
                        int LA21_0 = input.LA(1);
                        // The test is the set of tokens that can begin an expression. Arguments
                        // are optional, so "f()" makes a call with no arguments.
                        if ( (LA21_0==T_FALSE||LA21_0==T_FLOATNUMBER||LA21_0==T_IDENTIFIER||LA21_0==T_INTNUMBER||LA21_0==T_LPAREN||LA21_0==T_MINUS||LA21_0==T_NEG||LA21_0==T_NOT||LA21_0==T_PLUS||LA21_0==T_TRUE) ) {
                            alt21=1;
                        }
                        switch (alt21) {
                            case 1 :
                            {
                                pushFollow(FOLLOW_expression_in_identifierExpression786);
                                e1=expression();
                                state._fsp--;

                                // Arguments are attached in source order; e.g. "f(a, b+1)" calls
                                // addFunctionCallArg twice, first with a and then with the tree
                                // for b+1.
                                helper.addFunctionCallArg(expr, e1);
                                loop20:
                                while (true) {
                                    int alt20=2;
                                    int LA20_0 = input.LA(1);
                                    if ( (LA20_0==T_COMMA) ) {
                                        alt20=1;
                                    }
                                    switch (alt20) {
                                        case 1 :
                                        {
                                            match(input,T_COMMA,FOLLOW_T_COMMA_in_identifierExpression792);
                                            pushFollow(FOLLOW_expression_in_identifierExpression796);
                                            e2=expression();
                                            state._fsp--;

                                            helper.addFunctionCallArg(expr, e2);
                                        }
                                        break;

                                        default :
                                            break loop20;
                                    }
                                }

                            }
                            break;

                        }

                        match(input,T_RPAREN,FOLLOW_T_RPAREN_in_identifierExpression804);
                    }
                    break;
                    case 2 :
                    {
                        match(input,T_LSQPAREN,FOLLOW_T_LSQPAREN_in_identifierExpression810);
                        pushFollow(FOLLOW_expression_in_identifierExpression814);
                        e=expression();
                        state._fsp--;

                        match(input,T_RSQPAREN,FOLLOW_T_RSQPAREN_in_identifierExpression816);
                        // The index is a full expression; e.g. "c[i+1]" passes the tree for i+1 to
                        // addArrayAccess.
                        helper.addArrayAccess(expr, e);
                    }
                    break;

                }

                int alt23=3;
                int LA23_0 = input.LA(1);
                // A trailing '?' (type 62) or T_NEG marks the node through inputSync or
                // outputSync. It is checked after the call or index part, so "c[i]?" marks the
                // indexed name. Any other token is left unread.
                if ( (LA23_0==62) ) {
                    alt23=1;
                }
                else if ( (LA23_0==T_NEG) ) {
                    alt23=2;
                }

                switch (alt23) {
                    case 1 :
                        // '?'
                    {
                        match(input,62,FOLLOW_62_in_identifierExpression840);
                        // The mark is applied to the same node that the call or index was attached
                        // to, so the returned node carries all of its suffixes.
                        helper.inputSync(expr);
                    }
                    break;
                    case 2 :
                        // T_NEG
                    {
                        match(input,T_NEG,FOLLOW_T_NEG_in_identifierExpression846);
                        helper.outputSync(expr);
                    }
                    break;

                }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // After an error, the partly built node is returned, or null if matching the identifier
        // itself threw.
        return expr;
    }
    // $ANTLR end "identifierExpression"


    // $ANTLR start "constant"
    // constant returns [Expression expr] : ( T_TRUE | T_FALSE |floatToken= T_FLOATNUMBER |intToken= T_INTNUMBER );
    public final Expression constant() throws RecognitionException {
        Expression expr = null;


        Token floatToken=null;
        Token intToken=null;

        try {
            {
                int alt24=4;
                // The four literal kinds are chosen by token type; any other token raises
                // NoViableAltException, and expr stays null.
                switch ( input.LA(1) ) {
                    case T_TRUE:
                    {
                        alt24=1;
                    }
                    break;
                    case T_FALSE:
                    {
                        alt24=2;
                    }
                    break;
                    case T_FLOATNUMBER:
                    {
                        alt24=3;
                    }
                    break;
                    case T_INTNUMBER:
                    {
                        alt24=4;
                    }
                    break;
                    default:
                        NoViableAltException nvae =
                                new NoViableAltException("", 24, 0, input);

                        throw nvae;
                }

                switch (alt24) {
                    case 1 :
                    {
                        match(input,T_TRUE,FOLLOW_T_TRUE_in_constant868);
                        // T_TRUE and T_FALSE pass no token, so the helper gets no source position
                        // for them.
                        expr = helper.constantTrue();
                    }
                    break;
                    case 2 :
                    {
                        match(input,T_FALSE,FOLLOW_T_FALSE_in_constant886);
                        expr = helper.constantFalse();
                    }
                    break;
                    case 3 :
                    {
                        floatToken=(Token)match(input,T_FLOATNUMBER,FOLLOW_T_FLOATNUMBER_in_constant906);
                        // Float and integer literals pass their token, which leaves converting the
                        // text to the helper.
                        expr = helper.constantFloat(floatToken);
                    }
                    break;
                    case 4 :
                    {
                        intToken=(Token)match(input,T_INTNUMBER,FOLLOW_T_INTNUMBER_in_constant917);
                        expr = helper.constantInteger(intToken);
                    }
                    break;

                }
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return expr;
    }
    // $ANTLR end "constant"


    // $ANTLR start "binoperator"
    // binoperator returns [Token operator] : (t= T_SMALLEREQ | t= T_SMALLER | t= T_EQ | t= T_GREATEREQ | t= T_GREATER | t= T_NEQ | t= T_DAMP | t= T_AMP | t= T_BAR | t= T_OR | t= T_AND | t= T_PLUS | t= T_MINUS | t= T_MUL | t= T_DIV | t= T_MOD );
    public final Token binoperator() throws RecognitionException {
        Token operator = null;


        Token t = null;

        try {
            {
                int alt25=16;
                // Each branch only matches its token and returns it unchanged, so the operator
                // kind reaches expression's list as the token's type.
                switch ( input.LA(1) ) {
                    case T_SMALLEREQ:
                    {
                        alt25=1;
                    }
                    break;
                    case T_SMALLER:
                    {
                        alt25=2;
                    }
                    break;
                    case T_EQ:
                    {
                        alt25=3;
                    }
                    break;
                    case T_GREATEREQ:
                    {
                        alt25=4;
                    }
                    break;
                    case T_GREATER:
                    {
                        alt25=5;
                    }
                    break;
                    case T_NEQ:
                    {
                        alt25=6;
                    }
                    break;
                    case T_DAMP:
                    {
                        alt25=7;
                    }
                    break;
                    case T_AMP:
                    {
                        alt25=8;
                    }
                    break;
                    case T_BAR:
                    {
                        alt25=9;
                    }
                    break;
                    case T_OR:
                    {
                        alt25=10;
                    }
                    break;
                    case T_AND:
                    {
                        alt25=11;
                    }
                    break;
                    case T_PLUS:
                    {
                        alt25=12;
                    }
                    break;
                    case T_MINUS:
                    {
                        alt25=13;
                    }
                    break;
                    case T_MUL:
                    {
                        alt25=14;
                    }
                    break;
                    case T_DIV:
                    {
                        alt25=15;
                    }
                    break;
                    case T_MOD:
                    {
                        alt25=16;
                    }
                    break;
                    default:
                        NoViableAltException nvae =
                                new NoViableAltException("", 25, 0, input);

                        // expression tests the same sixteen tokens before calling, so this is
                        // reached only when binoperator is called directly on another token.
                        throw nvae;
                }

                switch (alt25) {
                    case 1 :
                    {
                        t=(Token)match(input,T_SMALLEREQ,FOLLOW_T_SMALLEREQ_in_binoperator943);
                        operator = t;
                    }
                    break;
                    case 2 :
                    {
                        t=(Token)match(input,T_SMALLER,FOLLOW_T_SMALLER_in_binoperator952);
                        operator = t;
                    }
                    break;
                    case 3 :
                    {
                        t=(Token)match(input,T_EQ,FOLLOW_T_EQ_in_binoperator963);
                        operator = t;
                    }
                    break;
                    case 4 :
                    {
                        t=(Token)match(input,T_GREATEREQ,FOLLOW_T_GREATEREQ_in_binoperator979);
                        operator = t;
                    }
                    break;
                    case 5 :
                    {
                        t=(Token)match(input,T_GREATER,FOLLOW_T_GREATER_in_binoperator988);
                        operator = t;
                    }
                    break;
                    case 6 :
                    {
                        t=(Token)match(input,T_NEQ,FOLLOW_T_NEQ_in_binoperator999);
                        operator = t;
                    }
                    break;
                    case 7 :
                    {
                        t=(Token)match(input,T_DAMP,FOLLOW_T_DAMP_in_binoperator1014);
                        operator = t;
                    }
                    break;
                    case 8 :
                    {
                        t=(Token)match(input,T_AMP,FOLLOW_T_AMP_in_binoperator1028);
                        operator = t;
                    }
                    break;
                    case 9 :
                    {
                        t=(Token)match(input,T_BAR,FOLLOW_T_BAR_in_binoperator1043);
                        operator = t;
                    }
                    break;
                    case 10 :
                    {
                        t=(Token)match(input,T_OR,FOLLOW_T_OR_in_binoperator1058);
                        operator = t;
                    }
                    break;
                    case 11 :
                    {
                        t=(Token)match(input,T_AND,FOLLOW_T_AND_in_binoperator1074);
                        operator = t;
                    }
                    break;
                    case 12 :
                    {
                        t=(Token)match(input,T_PLUS,FOLLOW_T_PLUS_in_binoperator1089);
                        operator = t;
                    }
                    break;
                    case 13 :
                    {
                        t=(Token)match(input,T_MINUS,FOLLOW_T_MINUS_in_binoperator1103);
                        operator = t;
                    }
                    break;
                    case 14 :
                    {
                        t=(Token)match(input,T_MUL,FOLLOW_T_MUL_in_binoperator1116);
                        operator = t;
                    }
                    break;
                    case 15 :
                    {
                        t=(Token)match(input,T_DIV,FOLLOW_T_DIV_in_binoperator1131);
                        operator = t;
                    }
                    break;
                    case 16 :
                    {
                        t=(Token)match(input,T_MOD,FOLLOW_T_MOD_in_binoperator1146);
                        operator = t;
                    }
                    break;

                }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // After an error this returns null, and expression then adds that null to its operator
        // list.
        return operator;
    }
    // $ANTLR end "binoperator"


    // $ANTLR start "assignoperator"
    // assignoperator returns [Token operator] : (t= T_EQUAL | t= T_ASS | t= T_PSASS | t= T_MASS | t= T_MULASS | t= T_DIVASS | t= T_MODASS | t= T_ORASS | t= T_ANDASS | t= T_XORASS | t= T_LSHASS | t= T_RSHASS );
    public final Token assignoperator() throws RecognitionException {
        Token operator = null;


        Token t = null;

        try {
            {
                int alt26=12;
                // These are the same twelve tokens that statement tests before calling. The
                // matched token is returned unchanged for helper.statement.
                switch ( input.LA(1) ) {
                    case T_EQUAL:
                    {
                        alt26=1;
                    }
                    break;
                    case T_ASS:
                    {
                        alt26=2;
                    }
                    break;
                    case T_PSASS:
                    {
                        alt26=3;
                    }
                    break;
                    case T_MASS:
                    {
                        alt26=4;
                    }
                    break;
                    case T_MULASS:
                    {
                        alt26=5;
                    }
                    break;
                    case T_DIVASS:
                    {
                        alt26=6;
                    }
                    break;
                    case T_MODASS:
                    {
                        alt26=7;
                    }
                    break;
                    case T_ORASS:
                    {
                        alt26=8;
                    }
                    break;
                    case T_ANDASS:
                    {
                        alt26=9;
                    }
                    break;
                    case T_XORASS:
                    {
                        alt26=10;
                    }
                    break;
                    case T_LSHASS:
                    {
                        alt26=11;
                    }
                    break;
                    case T_RSHASS:
                    {
                        alt26=12;
                    }
                    break;
                    default:
                        NoViableAltException nvae =
                                new NoViableAltException("", 26, 0, input);

                        throw nvae;
                }

                switch (alt26) {
                    case 1 :
                    {
                        t=(Token)match(input,T_EQUAL,FOLLOW_T_EQUAL_in_assignoperator1174);
                        operator = t;
                    }
                    break;
                    case 2 :
                    {
                        t=(Token)match(input,T_ASS,FOLLOW_T_ASS_in_assignoperator1184);
                        operator = t;
                    }
                    break;
                    case 3 :
                    {
                        t=(Token)match(input,T_PSASS,FOLLOW_T_PSASS_in_assignoperator1196);
                        operator = t;
                    }
                    break;
                    case 4 :
                    {
                        t=(Token)match(input,T_MASS,FOLLOW_T_MASS_in_assignoperator1206);
                        operator = t;
                    }
                    break;
                    case 5 :
                    {
                        t=(Token)match(input,T_MULASS,FOLLOW_T_MULASS_in_assignoperator1217);
                        operator = t;
                    }
                    break;
                    case 6 :
                    {
                        t=(Token)match(input,T_DIVASS,FOLLOW_T_DIVASS_in_assignoperator1226);
                        operator = t;
                    }
                    break;
                    case 7 :
                    {
                        t=(Token)match(input,T_MODASS,FOLLOW_T_MODASS_in_assignoperator1235);
                        operator = t;
                    }
                    break;
                    case 8 :
                    {
                        t=(Token)match(input,T_ORASS,FOLLOW_T_ORASS_in_assignoperator1244);
                        operator = t;
                    }
                    break;
                    case 9 :
                    {
                        t=(Token)match(input,T_ANDASS,FOLLOW_T_ANDASS_in_assignoperator1254);
                        operator = t;
                    }
                    break;
                    case 10 :
                    {
                        t=(Token)match(input,T_XORASS,FOLLOW_T_XORASS_in_assignoperator1263);
                        operator = t;
                    }
                    break;
                    case 11 :
                    {
                        t=(Token)match(input,T_LSHASS,FOLLOW_T_LSHASS_in_assignoperator1272);
                        operator = t;
                    }
                    break;
                    case 12 :
                    {
                        t=(Token)match(input,T_RSHASS,FOLLOW_T_RSHASS_in_assignoperator1281);
                        operator = t;
                    }
                    break;

                }
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // null after an error; statement then passes that null operator to the helper together
        // with e1 and e2.
        return operator;
    }
    // $ANTLR end "assignoperator"


    // $ANTLR start "op_un_pre"
    // op_un_pre returns [Token operator] : (t= T_MINUS | t= T_PLUS | t= T_NOT | t= T_NEG );
    public final Token op_un_pre() throws RecognitionException {
        Token operator = null;


        Token t = null;

        try {
            {
                int alt27=4;
                // T_MINUS and T_PLUS are prefix operators here only because atomExpression calls
                // this at the start of an operand.
                switch ( input.LA(1) ) {
                    case T_MINUS:
                    {
                        alt27=1;
                    }
                    break;
                    case T_PLUS:
                    {
                        alt27=2;
                    }
                    break;
                    case T_NOT:
                    {
                        alt27=3;
                    }
                    break;
                    case T_NEG:
                    {
                        alt27=4;
                    }
                    break;
                    default:
                        NoViableAltException nvae =
                                new NoViableAltException("", 27, 0, input);

                        throw nvae;
                }

                switch (alt27) {
                    case 1 :
                    {
                        t=(Token)match(input,T_MINUS,FOLLOW_T_MINUS_in_op_un_pre1309);
                        operator = t;
                    }
                    break;
                    case 2 :
                    {
                        t=(Token)match(input,T_PLUS,FOLLOW_T_PLUS_in_op_un_pre1320);
                        operator = t;
                    }
                    break;
                    case 3 :
                    {
                        t=(Token)match(input,T_NOT,FOLLOW_T_NOT_in_op_un_pre1330);
                        operator = t;
                    }
                    break;
                    case 4 :
                    {
                        t=(Token)match(input,T_NEG,FOLLOW_T_NEG_in_op_un_pre1343);
                        operator = t;
                    }
                    break;

                }
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // null after an error, which atomExpression passes to helper.unop just as it does when no
        // prefix was read.
        return operator;
    }
    // $ANTLR end "op_un_pre"


    public static final BitSet FOLLOW_guardDeclaration_in_guardDeclarations61 = new BitSet(new long[]{0x0000000000010002L});
    /**
     * Follow sets: each constant lists the token types that may come right after the named element
     * at one spot in a rule, and is handed to match or pushFollow at that spot. recover and
     * match's single-token recovery combine it with the sets still on the follow stack to decide
     * what to skip. Bits are indexed by token type, so these stay valid only while the type codes
     * above keep their values.
     */
    public static final BitSet FOLLOW_T_COMMA_in_guardDeclarations64 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_guardDeclaration_in_guardDeclarations66 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_guardDeclaration80 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_T_COLON_in_guardDeclaration82 = new BitSet(new long[]{0x0800000060004000L});
    public static final BitSet FOLLOW_simpletype_in_guardDeclaration86 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Used by the loop in declarations after each declaration returns.
     */
    public static final BitSet FOLLOW_declaration_in_declarations102 = new BitSet(new long[]{0x0C00000060046002L});
    public static final BitSet FOLLOW_constantDeclaration_in_declaration115 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_typeDeclaration_in_declaration121 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_channelDeclaration_in_declaration131 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_variableOrFunctionDeclaration_in_declaration138 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These belong to variableOrFunctionDeclaration's three branches. Several share a value
     * because the same tokens can follow those spots; each is still a separate field, so every
     * call site names its own.
     */
    public static final BitSet FOLLOW_simpletype_in_variableOrFunctionDeclaration152 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_variableOrFunctionDeclaration156 = new BitSet(new long[]{0x0020000A01000000L});
    public static final BitSet FOLLOW_T_LPAREN_in_variableOrFunctionDeclaration173 = new BitSet(new long[]{0x0804000060044000L});
    public static final BitSet FOLLOW_argumentList_in_variableOrFunctionDeclaration175 = new BitSet(new long[]{0x0004000000000000L});
    public static final BitSet FOLLOW_T_RPAREN_in_variableOrFunctionDeclaration177 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_functionBody_in_variableOrFunctionDeclaration179 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_LSQPAREN_in_variableOrFunctionDeclaration185 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_variableOrFunctionDeclaration189 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_T_RSQPAREN_in_variableOrFunctionDeclaration191 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_variableOrFunctionDeclaration193 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_EQUAL_in_variableOrFunctionDeclaration208 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_variableOrFunctionDeclaration212 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_variableOrFunctionDeclaration216 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for argumentList; the first-argument and later-argument spots each have their own
     * constant, even where the values match.
     */
    public static final BitSet FOLLOW_T_CONST_in_argumentList246 = new BitSet(new long[]{0x0800000060004000L});
    public static final BitSet FOLLOW_simpletype_in_argumentList251 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_argumentList255 = new BitSet(new long[]{0x0000000000010002L});
    public static final BitSet FOLLOW_T_COMMA_in_argumentList266 = new BitSet(new long[]{0x0800000060044000L});
    public static final BitSet FOLLOW_T_CONST_in_argumentList270 = new BitSet(new long[]{0x0800000060004000L});
    public static final BitSet FOLLOW_simpletype_in_argumentList275 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_argumentList279 = new BitSet(new long[]{0x0000000000010002L});
    /**
     * These are for functionBody, in the order of its braces, statements and semicolons.
     */
    public static final BitSet FOLLOW_T_CBRL_in_functionBody297 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_statement_in_functionBody301 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_functionBody305 = new BitSet(new long[]{0x02009422A6001000L});
    public static final BitSet FOLLOW_statement_in_functionBody310 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_functionBody312 = new BitSet(new long[]{0x02009422A6001000L});
    public static final BitSet FOLLOW_T_CBRR_in_functionBody318 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for statement: after the left expression, after the operator, and after the right
     * side.
     */
    public static final BitSet FOLLOW_expression_in_statement338 = new BitSet(new long[]{0x200A429401400302L});
    public static final BitSet FOLLOW_assignoperator_in_statement343 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_statement348 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for channelDeclaration, with separate constants for the first channel and for each
     * later one.
     */
    public static final BitSet FOLLOW_T_CHAN_in_channelDeclaration369 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_channelDeclaration373 = new BitSet(new long[]{0x0020000800010000L});
    public static final BitSet FOLLOW_T_LSQPAREN_in_channelDeclaration376 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_channelDeclaration380 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_T_RSQPAREN_in_channelDeclaration382 = new BitSet(new long[]{0x0020000000010000L});
    public static final BitSet FOLLOW_T_COMMA_in_channelDeclaration398 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_channelDeclaration402 = new BitSet(new long[]{0x0020000800010000L});
    public static final BitSet FOLLOW_T_LSQPAREN_in_channelDeclaration405 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_channelDeclaration409 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_T_RSQPAREN_in_channelDeclaration411 = new BitSet(new long[]{0x0020000000010000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_channelDeclaration428 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for typeDeclaration and then constantDeclaration, one for each matched token or
     * sub-rule call.
     */
    public static final BitSet FOLLOW_T_TYPEDEF_in_typeDeclaration441 = new BitSet(new long[]{0x0800000060004000L});
    public static final BitSet FOLLOW_simpletype_in_typeDeclaration445 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_typeDeclaration449 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_typeDeclaration451 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_CONST_in_constantDeclaration465 = new BitSet(new long[]{0x0800000060004000L});
    public static final BitSet FOLLOW_simpletype_in_constantDeclaration469 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_constantDeclaration473 = new BitSet(new long[]{0x0020000001000000L});
    public static final BitSet FOLLOW_T_EQUAL_in_constantDeclaration476 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_constantDeclaration480 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_T_SEMICOLON_in_constantDeclaration484 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for simpletype's four forms, including both bounds and the brackets of the int
     * range.
     */
    public static final BitSet FOLLOW_T_INT_in_simpletype504 = new BitSet(new long[]{0x0000000800000002L});
    public static final BitSet FOLLOW_T_LSQPAREN_in_simpletype509 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_simpletype513 = new BitSet(new long[]{0x0000000000010000L});
    public static final BitSet FOLLOW_T_COMMA_in_simpletype515 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_simpletype519 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_T_RSQPAREN_in_simpletype521 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_CLOCK_in_simpletype535 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_VOID_in_simpletype551 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_IDENTIFIER_in_simpletype561 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for expression and atomExpression; expression's two atom spots share a value
     * because an operator or the end of the expression may follow either.
     */
    public static final BitSet FOLLOW_atomExpression_in_expression591 = new BitSet(new long[]{0x00C0A96018A804C2L});
    public static final BitSet FOLLOW_binoperator_in_expression606 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_atomExpression_in_expression620 = new BitSet(new long[]{0x00C0A96018A804C2L});
    public static final BitSet FOLLOW_op_un_pre_in_atomExpression653 = new BitSet(new long[]{0x02000002A6000000L});
    public static final BitSet FOLLOW_identifierExpression_in_atomExpression670 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_constant_in_atomExpression695 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_LPAREN_in_atomExpression730 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_atomExpression734 = new BitSet(new long[]{0x0004000000000000L});
    public static final BitSet FOLLOW_T_RPAREN_in_atomExpression736 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for identifierExpression's call, index and sync-suffix spots.
     */
    public static final BitSet FOLLOW_T_IDENTIFIER_in_identifierExpression770 = new BitSet(new long[]{0x4000040A00000002L});
    public static final BitSet FOLLOW_T_LPAREN_in_identifierExpression781 = new BitSet(new long[]{0x02049422A6000000L});
    public static final BitSet FOLLOW_expression_in_identifierExpression786 = new BitSet(new long[]{0x0004000000010000L});
    public static final BitSet FOLLOW_T_COMMA_in_identifierExpression792 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_identifierExpression796 = new BitSet(new long[]{0x0004000000010000L});
    public static final BitSet FOLLOW_T_RPAREN_in_identifierExpression804 = new BitSet(new long[]{0x4000040000000002L});
    public static final BitSet FOLLOW_T_LSQPAREN_in_identifierExpression810 = new BitSet(new long[]{0x02009422A6000000L});
    public static final BitSet FOLLOW_expression_in_identifierExpression814 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_T_RSQPAREN_in_identifierExpression816 = new BitSet(new long[]{0x4000040000000002L});
    public static final BitSet FOLLOW_62_in_identifierExpression840 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_NEG_in_identifierExpression846 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for constant; each literal ends the rule, so all four share one value.
     */
    public static final BitSet FOLLOW_T_TRUE_in_constant868 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_FALSE_in_constant886 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_FLOATNUMBER_in_constant906 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_INTNUMBER_in_constant917 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for binoperator's sixteen alternatives, one constant per token.
     */
    public static final BitSet FOLLOW_T_SMALLEREQ_in_binoperator943 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_SMALLER_in_binoperator952 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_EQ_in_binoperator963 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_GREATEREQ_in_binoperator979 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_GREATER_in_binoperator988 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_NEQ_in_binoperator999 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_DAMP_in_binoperator1014 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_AMP_in_binoperator1028 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_BAR_in_binoperator1043 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_OR_in_binoperator1058 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_AND_in_binoperator1074 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_PLUS_in_binoperator1089 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MINUS_in_binoperator1103 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MUL_in_binoperator1116 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_DIV_in_binoperator1131 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MOD_in_binoperator1146 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for assignoperator's twelve alternatives, one constant per token.
     */
    public static final BitSet FOLLOW_T_EQUAL_in_assignoperator1174 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_ASS_in_assignoperator1184 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_PSASS_in_assignoperator1196 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MASS_in_assignoperator1206 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MULASS_in_assignoperator1217 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_DIVASS_in_assignoperator1226 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_MODASS_in_assignoperator1235 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_ORASS_in_assignoperator1244 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_ANDASS_in_assignoperator1254 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_XORASS_in_assignoperator1263 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_LSHASS_in_assignoperator1272 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_RSHASS_in_assignoperator1281 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * These are for op_un_pre's four prefix tokens, one constant each.
     */
    public static final BitSet FOLLOW_T_MINUS_in_op_un_pre1309 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_PLUS_in_op_un_pre1320 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_NOT_in_op_un_pre1330 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_T_NEG_in_op_un_pre1343 = new BitSet(new long[]{0x0000000000000002L});

}
