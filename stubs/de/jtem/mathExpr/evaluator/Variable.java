/*
 * Stand-in for jtem's de.jtem.mathExpr.evaluator.Variable (no registry serves
 * it): a complex variable of a JEP parser.
 */
package de.jtem.mathExpr.evaluator;

import de.jtem.mfc.field.Complex;

public class Variable {

	final org.nfunk.jep.Variable var;
	final Complex value;

	public Variable(org.nfunk.jep.Variable var, Complex value) {
		this.var = var;
		this.value = value;
	}

	/** Value for the next evaluation, also assigned into the defined Complex. */
	public void setValue(Complex c) {
		value.assign(c);
		var.setValue(new org.nfunk.jep.type.Complex(c.re, c.im));
	}
}
