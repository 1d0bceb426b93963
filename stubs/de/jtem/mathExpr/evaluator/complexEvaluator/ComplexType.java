/*
 * Stand-in for jtem's de.jtem.mathExpr.evaluator.complexEvaluator.ComplexType
 * (no registry serves it): the token of the complex type.
 */
package de.jtem.mathExpr.evaluator.complexEvaluator;

public class ComplexType {

	public static final ComplexType TYPE = new ComplexType();
}
