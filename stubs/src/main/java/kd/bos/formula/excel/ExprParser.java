// Stand-in for the host platform: the formula parser, only the members this module calls.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses formulas such as {@code a.qty * 2 + f(b, 'x')} or {@code a > 1 AND b IS NOT NULL}:
 * operators {@code + - * / & = != <> > >= < <= AND OR NOT LIKE IN}, {@code IS [NOT] NULL},
 * parentheses, function calls, {@code cast(x AS type)} and {@code CASE ... END}. Names may be dotted.
 */
public final class ExprParser {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "AND", "OR", "NOT", "NULL", "TRUE", "FALSE", "IS", "LIKE", "IN", "CASE", "WHEN", "THEN", "ELSE", "END"));
    private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<="));

    private static final char NUMBER = 'n';
    private static final char STRING = 's';
    private static final char NAME = 'i';
    private static final char SYMBOL = 'o';
    private static final char EOF = 'e';

    private static final class Token {
        final char kind;
        final String text;
        final int pos;

        Token(char kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    private final String formula;
    private final List<Token> tokens = new ArrayList<>();
    private int index;

    private ExprParser(String formula) {
        this.formula = formula;
    }

    /** The tree of the formula; an unchecked exception naming the formula if it is not valid. */
    public static Expr parse(String formula) {
        ExprParser parser = new ExprParser(formula);
        if (formula == null) {
            throw parser.error("no formula", 0);
        }
        parser.tokenize();
        Expr expr = parser.or();
        Token rest = parser.peek();
        if (rest.kind != EOF) {
            throw parser.error("unexpected '" + rest.text + "'", rest.pos);
        }
        return expr;
    }

    // ---- tokenizer

    private void tokenize() {
        int n = formula.length();
        int i = 0;
        while (i < n) {
            char c = formula.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw error("unterminated string", start);
                    } else if (formula.charAt(i) != c) {
                        sb.append(formula.charAt(i));
                    } else if (i + 1 < n && formula.charAt(i + 1) == c) {
                        sb.append(c);
                        i++;
                    } else {
                        break;
                    }
                }
                i++;
                tokens.add(new Token(STRING, sb.toString(), start));
            } else if (Character.isDigit(c)) {
                i = digits(i);
                if (i + 1 < n && formula.charAt(i) == '.' && Character.isDigit(formula.charAt(i + 1))) {
                    i = digits(i + 1);
                }
                tokens.add(new Token(NUMBER, formula.substring(start, i), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                for (i++; i < n; i++) {
                    char d = formula.charAt(i);
                    boolean dotted = d == '.' && i + 1 < n && Character.isJavaIdentifierStart(formula.charAt(i + 1));
                    if (!dotted && !Character.isJavaIdentifierPart(d)) {
                        break;
                    }
                }
                tokens.add(new Token(NAME, formula.substring(start, i), start));
            } else {
                String two = formula.substring(i, Math.min(i + 2, n));
                String op = COMPARISONS.contains(two) ? two : "+-*/&=<>(),".indexOf(c) >= 0 ? String.valueOf(c) : null;
                if (op == null) {
                    throw error("unexpected character '" + c + "'", i);
                }
                i += op.length();
                tokens.add(new Token(SYMBOL, op, start));
            }
        }
        tokens.add(new Token(EOF, "end of formula", n));
    }

    private int digits(int i) {
        while (i < formula.length() && Character.isDigit(formula.charAt(i))) {
            i++;
        }
        return i;
    }

    // ---- recursive descent, loosest binding first

    private Expr or() {
        Expr expr = and();
        while (acceptWord("OR")) {
            expr = Expr.op("OR", expr, and());
        }
        return expr;
    }

    private Expr and() {
        Expr expr = not();
        while (acceptWord("AND")) {
            expr = Expr.op("AND", expr, not());
        }
        return expr;
    }

    private Expr not() {
        return acceptWord("NOT") ? Expr.op("NOT", not()) : comparison();
    }

    private Expr comparison() {
        Expr expr = concat();
        while (true) {
            Token t = peek();
            int mark = index;
            if (t.kind == SYMBOL && COMPARISONS.contains(t.text)) {
                index++;
                expr = Expr.op(t.text, expr, concat());
            } else if (acceptWord("IS")) {
                String op = acceptWord("NOT") ? "IS NOT NULL" : "IS NULL";
                expectWord("NULL");
                expr = Expr.op(op, expr);
            } else {
                String not = acceptWord("NOT") ? "NOT " : "";
                if (acceptWord("LIKE")) {
                    expr = Expr.op(not + "LIKE", expr, concat());
                } else if (acceptWord("IN")) {
                    expect("(");
                    List<Expr> operands = arguments(false);
                    operands.add(0, expr);
                    expr = new Expr(Expr.Kind.OPERATOR, not + "IN", operands);
                } else {
                    index = mark;
                    return expr;
                }
            }
        }
    }

    private Expr concat() {
        Expr expr = additive();
        while (accept("&")) {
            expr = Expr.op("&", expr, additive());
        }
        return expr;
    }

    private Expr additive() {
        Expr expr = multiplicative();
        for (String op = peekOp("+", "-"); op != null; op = peekOp("+", "-")) {
            index++;
            expr = Expr.op(op, expr, multiplicative());
        }
        return expr;
    }

    private Expr multiplicative() {
        Expr expr = unary();
        for (String op = peekOp("*", "/"); op != null; op = peekOp("*", "/")) {
            index++;
            expr = Expr.op(op, expr, unary());
        }
        return expr;
    }

    private Expr unary() {
        String op = peekOp("+", "-");
        if (op != null) {
            index++;
            return Expr.op(op, unary());
        }
        return primary();
    }

    private Expr primary() {
        Token t = tokens.get(index++);
        if (t.kind == NUMBER || t.kind == STRING) {
            return Expr.leaf(Expr.Kind.VALUE, t.text);
        } else if (t.kind == SYMBOL && t.text.equals("(")) {
            Expr expr = or();
            expect(")");
            return expr;
        } else if (t.kind == NAME) {
            String word = t.text.toUpperCase(Locale.ENGLISH);
            if (word.equals("TRUE") || word.equals("FALSE") || word.equals("NULL")) {
                return Expr.leaf(Expr.Kind.VALUE, word);
            } else if (word.equals("CASE")) {
                return caseWhen();
            } else if (!KEYWORDS.contains(word)) {
                return accept("(")
                        ? new Expr(Expr.Kind.CALL, t.text, arguments(word.equals("CAST")))
                        : Expr.leaf(Expr.Kind.SYMBOL, t.text);
            }
        }
        throw error("unexpected '" + t.text + "'", t.pos);
    }

    /** The comma-separated expressions up to the closing parenthesis (already past the opening one). */
    private List<Expr> arguments(boolean cast) {
        List<Expr> args = new ArrayList<>();
        if (accept(")")) {
            return args;
        }
        do {
            args.add(or());
            if (cast && acceptWord("AS")) {
                Token type = tokens.get(index++);
                if (type.kind != NAME) {
                    throw error("type name expected", type.pos);
                }
            }
        } while (accept(","));
        expect(")");
        return args;
    }

    /** CASE [value] WHEN a THEN b ... [ELSE c] END, after CASE. */
    private Expr caseWhen() {
        List<Expr> parts = new ArrayList<>();
        if (!isWord(peek(), "WHEN")) {
            parts.add(or());
        }
        expectWord("WHEN");
        do {
            parts.add(or());
            expectWord("THEN");
            parts.add(or());
        } while (acceptWord("WHEN"));
        if (acceptWord("ELSE")) {
            parts.add(or());
        }
        expectWord("END");
        return new Expr(Expr.Kind.OPERATOR, "CASE", parts);
    }

    // ---- token helpers

    private Token peek() {
        return tokens.get(index);
    }

    private String peekOp(String a, String b) {
        Token t = peek();
        return t.kind == SYMBOL && (t.text.equals(a) || t.text.equals(b)) ? t.text : null;
    }

    private boolean accept(String symbol) {
        if (peek().kind == SYMBOL && peek().text.equals(symbol)) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!accept(symbol)) {
            throw error("'" + symbol + "' expected", peek().pos);
        }
    }

    private static boolean isWord(Token t, String word) {
        return t.kind == NAME && t.text.equalsIgnoreCase(word);
    }

    private boolean acceptWord(String word) {
        if (isWord(peek(), word)) {
            index++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) {
        if (!acceptWord(word)) {
            throw error(word + " expected", peek().pos);
        }
    }

    private IllegalArgumentException error(String message, int pos) {
        return new IllegalArgumentException("Syntax error in formula \"" + formula + "\" at position " + pos + ": " + message);
    }
}
