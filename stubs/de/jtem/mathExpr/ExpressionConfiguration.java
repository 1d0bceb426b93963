/*
 * Stand-in for jtem's de.jtem.mathExpr.ExpressionConfiguration (no registry
 * serves it): parses and evaluates complex expressions through JEP, with
 * jtem's Pi, log as the natural logarithm and products such as "2 z".
 */
package de.jtem.mathExpr;

import org.nfunk.jep.JEP;
import org.nfunk.jep.function.NaturalLogarithm;

import de.jtem.mathExpr.evaluator.Variable;
import de.jtem.mathExpr.evaluator.complexEvaluator.ComplexType;
import de.jtem.mfc.field.Complex;

public class ExpressionConfiguration {

	final JEP jep = new JEP();

	public ExpressionConfiguration(ComplexType type) {
		jep.addStandardFunctions();
		jep.addStandardConstants();
		jep.addComplex();
		jep.setImplicitMul(true);
		jep.addConstant("Pi", Math.PI);
		jep.addFunction("log", new NaturalLogarithm());
	}

	public Variable defineVariable(String name, Complex value, ComplexType type) {
		jep.addVariable(name, value.re, value.im);
		return new Variable(jep.getVar(name), value);
	}

	/** @throws IllegalArgumentException when the text does not parse */
	public synchronized void setExpression(String text) {
		jep.parseExpression(text);
		if (jep.hasError())
			throw new IllegalArgumentException(jep.getErrorInfo());
	}

	/** @return the value, a {@link Complex} */
	public synchronized Object evaluateExpression() throws Exception {
		Object v = jep.evaluate(jep.getTopNode());
		Complex c = new Complex();
		if (v instanceof Number)
			c.assign(((Number) v).doubleValue(), 0);
		else
			c.assign(((org.nfunk.jep.type.Complex) v).re(), ((org.nfunk.jep.type.Complex) v).im());
		return c;
	}
}
