// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A style expression as its operator and arguments, e.g. ["get", "age_band"]. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public String getOperator() { return operator; }

    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression literal(Object value) { return new Expression("literal", value); }

    public static Interpolator linear() { return new Interpolator("linear"); }

    public static Expression interpolate(Interpolator interpolation, Expression number, Expression... stops) {
        List<Object> args = new ArrayList<>();
        args.add(interpolation);
        args.add(number);
        args.addAll(Arrays.asList(stops));
        return new Expression("interpolate", args.toArray());
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            out.append(", ").append(argument instanceof String ? "\"" + argument + "\"" : argument);
        }
        return out.append(']').toString();
    }

    public static class Interpolator extends Expression {
        Interpolator(String type) {
            super(type);
        }
    }
}
