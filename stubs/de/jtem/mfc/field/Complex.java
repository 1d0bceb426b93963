/*
 * Stand-in for jtem's de.jtem.mfc.field.Complex (no registry serves it):
 * only the members that WebCamConfExpo calls.
 */
package de.jtem.mfc.field;

public class Complex {

	public double re, im;

	public Complex() {
	}

	public Complex(Complex c) {
		assign(c);
	}

	public void assign(Complex c) {
		assign(c.re, c.im);
	}

	public void assign(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public void assignTimes(double d) {
		assign(re * d, im * d);
	}

	public void assignConjugate() {
		im = -im;
	}

	public void assignPlus(double re, double im) {
		assign(this.re + re, this.im + im);
	}

	public void assignMinus(Complex c) {
		assignPlus(-c.re, -c.im);
	}
}
