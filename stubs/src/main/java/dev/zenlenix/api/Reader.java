/*
 * Stands in for the ZenleNix scripting plugin (dev.zenlenix.api): reads one script line. The line
 * is cut into words, quoted texts, numbers and symbols; value() tries the registered expression
 * rules first, then a text, a number or a local. expression() reads a value and, when "is [not]"
 * follows, the registered condition rules before plain equality. While the right side of a plain
 * "is" is read, the left side is held in a field.
 */
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ItemValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.entity.Player;
import standin.server.StandInServer;

/** A reader over one line of script. */
public final class Reader {

    private enum Kind { WORD, TEXT, NUMBER, SYMBOL }

    private record Token(Kind kind, String text) {
    }

    /** Words that end a phrase and never read as a local. */
    private static final Set<String> STOP = Set.of("is", "not", "and", "or", "then", "as", "named", "with", "of");

    private final List<Token> tokens = new ArrayList<>();
    private int at;
    /** The left side of the plain "is" whose right side is being read, else null. */
    private Node.Expression comparedTo;

    public Reader(String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) {
                    throw new ScriptException("A text is not closed: " + line.substring(i));
                }
                tokens.add(new Token(Kind.TEXT, line.substring(i + 1, end)));
                i = end + 1;
            } else if (Character.isDigit(c) || c == '-' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1))) {
                i++;
                while (i < line.length() && (Character.isDigit(line.charAt(i)) || line.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.NUMBER, line.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < line.length() && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, line.substring(start, i)));
            } else {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                i++;
            }
        }
    }

    private Token token(int offset) {
        int k = at + offset;
        return k >= 0 && k < tokens.size() ? tokens.get(k) : null;
    }

    public boolean atEnd() {
        return at >= tokens.size();
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    /** Whether the word {@code offset} tokens ahead is {@code word} (any case). */
    public boolean peekWordAt(int offset, String word) {
        Token t = token(offset);
        return t != null && t.kind() == Kind.WORD && t.text().equalsIgnoreCase(word);
    }

    public boolean matchWord(String word) {
        if (peekWord(word)) {
            at++;
            return true;
        }
        return false;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw new ScriptException("Expected '" + word + "' but found " + found());
        }
    }

    public boolean matchSymbol(String symbol) {
        Token t = token(0);
        if (t != null && t.kind() == Kind.SYMBOL && t.text().equals(symbol)) {
            at++;
            return true;
        }
        return false;
    }

    /** Whether a value starts here. */
    public boolean peekValue() {
        Token t = token(0);
        if (t == null) {
            return false;
        }
        if (t.kind() == Kind.WORD && !STOP.contains(t.text().toLowerCase())) {
            return true;
        }
        return t.kind() == Kind.TEXT || t.kind() == Kind.NUMBER || ZenleNixAPI.expressions().stream().anyMatch(r -> r.matches(this));
    }

    /** One value: a registered expression, a text, a number or a local. */
    public Node.Expression value() {
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.expressions()) {
            if (rule.matches(this)) {
                return rule.parse(this);
            }
        }
        Token t = token(0);
        if (t == null || t.kind() == Kind.SYMBOL || t.kind() == Kind.WORD && STOP.contains(t.text().toLowerCase())) {
            throw new ScriptException("Expected a value but found " + found());
        }
        at++;
        return switch (t.kind()) {
            case TEXT -> ctx -> t.text();
            case NUMBER -> {
                double d = Double.parseDouble(t.text());
                yield ctx -> d;
            }
            default -> local(t.text());
        };
    }

    private static Node.Expression local(String name) {
        return ctx -> {
            if (ctx.locals().containsKey(name) || !name.equalsIgnoreCase("player") || ctx.player() == null) {
                return ctx.locals().get(name);
            }
            Player p = StandInServer.get().worlds().getPlayer(ctx.player());
            return p == null ? null : new EntityValue(p.getUniqueId(), "player", p.getName());
        };
    }

    /** A value, then {@code is [not] ...} when it follows: a condition rule, else plain equality. */
    public Node.Expression expression() {
        Node.Expression left = value();
        if (!matchWord("is")) {
            return left;
        }
        boolean negated = matchWord("not");
        for (ZenleNixAPI.ConditionRule rule : ZenleNixAPI.conditions()) {
            if (rule.matches(this)) {
                return rule.parse(left, negated, this);
            }
        }
        Node.Expression right;
        comparedTo = left;
        try {
            right = value();
        } finally {
            comparedTo = null;
        }
        return ctx -> same(left.eval(ctx), right.eval(ctx)) != negated;
    }

    /** Plain equality: numbers by value, items by material and kind, texts in any case. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        if (a instanceof ItemValue x && b instanceof ItemValue y) {
            return x.material.equals(y.material) && Objects.equals(ZenleNixAPI.kind(x), ZenleNixAPI.kind(y));
        }
        if (a instanceof String x && b instanceof String y) {
            return x.equalsIgnoreCase(y);
        }
        return Objects.equals(a, b);
    }

    private String found() {
        Token t = token(0);
        return t == null ? "the end of the line" : "'" + t.text() + "'";
    }
}
