/*
 * Turns a formula into one expression tree with the shunting-yard method, run once per nesting
 * level. parseExpression keeps a stack of finished subtrees and a stack of pending operators,
 * calls parseOperand for each operand, and recurses for parentheses and function arguments, while
 * apply folds operators into nodes. All methods move the one shared cursor pos, so getExpr gives
 * null until parse has run, and every failure throws ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;

/**
 * Parses a rule formula into an expression tree, through reverse Polish notation (shunting-yard).
 * Operands: numbers, texts in quotes, members in square brackets or dotted names, function calls
 * name(arg, ...), bare words (null). Operators by precedence: "=" (lowest, right side first), "+" "-", "*" "/", unary minus.
 */
public class Parse2RPN {

    private final String formula;
    private IExpress expr;
    private int pos;

    public Parse2RPN(String formula) {
        // A null formula becomes the empty text, which parse then rejects as incomplete.
        this.formula = formula == null ? "" : formula;
    }

    /** Parses the formula; getExpr gives the result. */
    public IExpress parse() {
        pos = 0;
        // With ")" as the stop, a stray closing parenthesis at top level ends the expression, and
        // the check below reports it as unrecognised.
        expr = parseExpression(")");
        skipSpaces();
        if (pos < formula.length()) {
            throw new ParseException(ResManager.loadResFormat("公式第%1个字符“%2”无法识别。", "Parse2RPN_0", "epm-eb-olap", pos + 1, formula.charAt(pos)));
        }
        return expr;
    }

    public IExpress getExpr() {
        return expr;
    }

    /** Parses until the end, or until one of the stop characters at depth 0 (not consumed). */
    private IExpress parseExpression(String stops) {
        Deque<IExpress> output = new ArrayDeque<>();
        Deque<String> ops = new ArrayDeque<>();
        // True where an operand must come next; it tells a unary minus from a binary one, and stop
        // characters count only when it is false.
        boolean expectOperand = true;
        while (true) {
            skipSpaces();
            if (pos >= formula.length() || (stops.indexOf(formula.charAt(pos)) >= 0 && !expectOperand)) {
                break;
            }
            char ch = formula.charAt(pos);
            if (expectOperand) {
                // A minus where an operand belongs is unary and is pushed without popping; it has
                // the highest precedence, so "-2*3" becomes (-2)*3.
                if (ch == '-') {
                    pos++;
                    ops.push("neg");
                    continue;
                }
                if (ch == '(') {
                    pos++;
                    // The inner level stops at its ")" without consuming it; expect consumes it,
                    // and the subtree counts as one operand.
                    output.push(parseExpression(")"));
                    expect(')');
                } else {
                    output.push(parseOperand());
                }
                expectOperand = false;
            } else {
                String op = String.valueOf(ch);
                if ("=+-*/".indexOf(ch) < 0) {
                    throw new ParseException(ResManager.loadResFormat("公式第%1个字符“%2”无法识别。", "Parse2RPN_0", "epm-eb-olap", pos + 1, ch));
                }
                pos++;
                // Pops operators that bind tighter, and equal ones except for "=", so "+ - * /"
                // group to the left and "=" to the right: "a-b-c" gives (a-b)-c, while "a=b=c"
                // gives a=(b=c).
                while (!ops.isEmpty() && (prec(ops.peek()) > prec(op) || (prec(ops.peek()) == prec(op) && !"=".equals(op)))) {
                    apply(output, ops.pop());
                }
                ops.push(op);
                expectOperand = true;
            }
        }
        // Ending where an operand was expected, as in "" or "1+", means the formula is incomplete.
        if (expectOperand) {
            throw new ParseException(ResManager.loadResFormat("公式不完整：%1", "Parse2RPN_1", "epm-eb-olap", formula));
        }
        while (!ops.isEmpty()) {
            apply(output, ops.pop());
        }
        if (output.size() != 1) {
            throw new ParseException(ResManager.loadResFormat("公式无效：%1", "Parse2RPN_2", "epm-eb-olap", formula));
        }
        return output.pop();
    }

    /**
     * Anything unlisted, that is "neg", gets 4, above every binary operator.
     */
    private static int prec(String op) {
        switch (op) {
            case "=":
                return 1;
            case "+":
            case "-":
                return 2;
            case "*":
            case "/":
                return 3;
            default:
                return 4;
        }
    }

    private static void apply(Deque<IExpress> output, String op) {
        // A negated number literal folds into a negative NumberExpr; any other operand becomes the
        // subtraction 0 - operand.
        if ("neg".equals(op)) {
            IExpress e = output.pop();
            output.push(e instanceof NumberExpr ? new NumberExpr(((NumberExpr) e).getValue().negate())
                : new BinaryExpr("-", new NumberExpr(BigDecimal.ZERO), e));
            return;
        }
        if (output.size() < 2) {
            throw new ParseException(ResManager.loadResFormat("运算符“%1”缺少运算对象。", "Parse2RPN_3", "epm-eb-olap", op));
        }
        IExpress right = output.pop();
        IExpress left = output.pop();
        output.push(new BinaryExpr(op, left, right));
    }

    private IExpress parseOperand() {
        char ch = formula.charAt(pos);
        // Text runs to the next quote of the same kind, with no escape, so 'ab' gives ab and that
        // quote cannot appear inside.
        if (ch == '"' || ch == '\'') {
            int end = formula.indexOf(ch, pos + 1);
            if (end < 0) {
                throw new ParseException(ResManager.loadResFormat("公式第%1个字符起的文本没有结束引号。", "Parse2RPN_4", "epm-eb-olap", pos + 1));
            }
            String text = formula.substring(pos + 1, end);
            pos = end + 1;
            return new StringExpr(text);
        }
        if (ch == '[') {
            // The first "]" closes the member, so brackets do not nest.
            int end = formula.indexOf(']', pos + 1);
            if (end < 0) {
                throw new ParseException(ResManager.loadResFormat("公式第%1个字符起的成员没有结束括号。", "Parse2RPN_5", "epm-eb-olap", pos + 1));
            }
            String name = formula.substring(pos + 1, end).trim();
            pos = end + 1;
            return new MdxMemberExpr(name);
        }
        if (Character.isDigit(ch) || ch == '.') {
            int start = pos;
            // Digits and dots are taken greedily, so "1.2.3" is read whole and then rejected as
            // not a number, while ".5" gives 0.5; no sign or exponent is read.
            while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return new NumberExpr(new BigDecimal(formula.substring(start, pos)));
            } catch (NumberFormatException e) {
                throw new ParseException(ResManager.loadResFormat("“%1”不是数字。", "Parse2RPN_6", "epm-eb-olap", formula.substring(start, pos)));
            }
        }
        if (Character.isLetter(ch) || ch == '_' || ch == '@' || ch == '$') {
            int start = pos;
            while (pos < formula.length() && isNameChar(formula.charAt(pos))) {
                pos++;
            }
            String name = formula.substring(start, pos);
            // Spaces may separate a name from its "(", so "sum (a)" is still a call.
            skipSpaces();
            if (pos < formula.length() && formula.charAt(pos) == '(') {
                pos++;
                List<IExpress> args = new ArrayList<>();
                skipSpaces();
                // An empty call keeps an empty argument list, while a bare word has null.
                if (pos < formula.length() && formula.charAt(pos) == ')') {
                    pos++;
                    return new WordExpr(name, args);
                }
                while (true) {
                    // Each argument stops at "," or ")" on its own level, so in "max(a, (b+c))"
                    // the parenthesised part is one argument.
                    args.add(parseExpression(",)"));
                    skipSpaces();
                    if (pos < formula.length() && formula.charAt(pos) == ',') {
                        pos++;
                        continue;
                    }
                    expect(')');
                    return new WordExpr(name, args);
                }
            }
            // a dotted name is a member ("Dim.Member"); a bare word (null) is a word of the formula
            return name.indexOf('.') < 0 ? new WordExpr(name, null) : new MdxMemberExpr(name);
        }
        // Reached for characters that cannot begin an operand, such as ")" or "," where an operand
        // was expected.
        throw new ParseException(ResManager.loadResFormat("公式第%1个字符“%2”无法识别。", "Parse2RPN_0", "epm-eb-olap", pos + 1, ch));
    }

    private static boolean isNameChar(char c) {
        // "." and "#" may appear inside a name but cannot start it, since parseOperand checks the
        // first character separately.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@' || c == '$' || c == '#';
    }

    private void expect(char c) {
        skipSpaces();
        if (pos >= formula.length() || formula.charAt(pos) != c) {
            throw new ParseException(ResManager.loadResFormat("公式第%1个字符处应为“%2”。", "Parse2RPN_7", "epm-eb-olap", pos + 1, c));
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
    }
}
