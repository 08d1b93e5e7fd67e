/*
 * Holds three values of any types in public final fields _1, _2 and _3, set once in the
 * constructor.
 */
package pt.sapo.android.cloudpt.utils;

public class Tuples {

	public static class Tuple3<A, B, C> {
		public final A _1;
		public final B _2;
		public final C _3;

		public Tuple3(A _1, B _2, C _3) {
			this._1 = _1;
			this._2 = _2;
			this._3 = _3;
		}
	}
}
