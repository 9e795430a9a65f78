package cn.galvevio.mb;

import java.io.Serializable;

/**
 * A send limit: amount per unit, where unit 0 is a day, 1 a week and 2 a month.
 */
public class Limit implements Serializable {

	private static final long serialVersionUID = 1L;

	public int amount;
	public int unit;

	public Limit() {
	}

	public Limit(int amount, int unit) {
		this.amount = amount;
		this.unit = unit;
	}
}
