/** Lexer of UPPAAL labels and declarations; its token numbers are those of uppaalParser (uppaal.tokens). */
lexer grammar uppaalLexer;

options {
  tokenVocab = uppaal;
}

@header {
package main.scala.incrementalTCG.compiler.parser;
}

T_CHAN : 'chan';
T_CLOCK : 'clock';
T_CONST : 'const';
T_INT : 'int';
T_TYPEDEF : 'typedef';
T_VOID : 'void';
T_TRUE : 'true';
T_FALSE : 'false';
T_AND : 'and';
T_OR : '||' | 'or';
T_NOT : 'not';

T_ASS : ':=';
T_COLON : ':';
T_EQ : '==';
T_EQUAL : '=';
T_NEQ : '!=';
T_NEG : '!';
T__62 : '?';
T_SMALLEREQ : '<=';
T_LSHASS : '<<=';
T_SMALLER : '<';
T_GREATEREQ : '>=';
T_RSHASS : '>>=';
T_GREATER : '>';
T_PSASS : '+=';
T_PLUS : '+';
T_MASS : '-=';
T_MINUS : '-';
T_MULASS : '*=';
T_MUL : '*';
T_DIVASS : '/=';
T_DIV : '/';
T_MODASS : '%=';
T_MOD : '%';
T_DAMP : '&&';
T_ANDASS : '&=';
T_AMP : '&';
T_ORASS : '|=';
T_BAR : '|';
T_XORASS : '^=';
T_LPAREN : '(';
T_RPAREN : ')';
T_LSQPAREN : '[';
T_RSQPAREN : ']';
T_CBRL : '{';
T_CBRR : '}';
T_COMMA : ',';
T_SEMICOLON : ';';
T_POINT : '.';

T_IDENTIFIER : (T_LETTER | '_') (T_LETTER | T_DIGIT | '_')*;

FLOAT_OR_INT_OR_RANGE
  : T_DIGIT+ ( '.' T_DIGIT+ { $type = T_FLOATNUMBER; } | { $type = T_INTNUMBER; } );

T_STRINGLITERAL : '"' ( '\\' . | ~('\\' | '"') )* '"';

T_WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; };
LINE_COMMENT : '//' ~('\n' | '\r')* { $channel = HIDDEN; };
T_COMMENT : '/*' ( options { greedy = false; } : . )* '*/' { $channel = HIDDEN; };

fragment T_LETTER : 'a'..'z' | 'A'..'Z';
fragment T_DIGIT : '0'..'9';
