/*
 * Builds a random sequence of transition effect codes from the chosen transition families. Each
 * family maps to a fixed list of codes. The lists for all chosen types are joined into one pool,
 * and each slot of the result is drawn uniformly from that pool.
 */
package com.dalladex.edit;

import java.util.HashMap;
import java.util.Map;

public class TransitionFactory {

	private static Map<TransitionType, int[]> sTransitionMap;

	static {
		sTransitionMap = new HashMap<TransitionType, int[]>();
		// Families mapped to { 0 } contribute only code 0, the same code as NONE.
		sTransitionMap.put(TransitionType.NONE, new int[] { 0 });
		sTransitionMap.put(TransitionType._3D, new int[] { 0 });
		sTransitionMap.put(TransitionType.FADE, new int[] {1, 2});
		sTransitionMap.put(TransitionType.ZOOM, new int[] { 100, 101, 102, 103,
				104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
				116, 117 });
		sTransitionMap.put(TransitionType.PUSH, new int[] { 300, 301, 302, 303,
				304, 305, 306, 307 });
		sTransitionMap.put(TransitionType.SLIDE, new int[] { 200, 201, 202, 203,
				204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215,
				216, 217, 218, 219, 220, 221 });
		sTransitionMap.put(TransitionType.DEFORM, new int[] { 400, 401, 402,
				403 });
		sTransitionMap.put(TransitionType.SCALE, new int[] { 0 });
		sTransitionMap.put(TransitionType.REVEAL, new int[] { 0 });
	}

	public static enum TransitionType {
		NONE, _3D, FADE, ZOOM, PUSH, SLIDE, DEFORM, SCALE, REVEAL
	}

	/**
	 * A null or empty types array falls back to NONE, giving an array of count zeros. Families
	 * with more codes are picked more often, and a repeated type counts twice. For example, FADE
	 * plus DEFORM makes a pool of 6, so FADE's codes fill about 2 slots in 6.
	 */
	public static int[] createTransitionSequences(TransitionType[] types,
			int count) {
		if (types == null || types.length == 0) {
			types = new TransitionType[]{TransitionType.NONE};
		}
		int totalCount = 0;
		for (TransitionType type : types) {
			totalCount += sTransitionMap.get(type).length;
		}
		int[] allTransition = new int[totalCount];

		int i = 0;
		for (TransitionType type : types) {
			int[] values = sTransitionMap.get(type);
			for (int j : values) {
				allTransition[i++] = j;
			}
		}

		int[] transitionSequence = new int[count];
		for (int j = 0; j < count; j++) {
			// Math.random is below 1, so index always lies in 0 to totalCount - 1.
			int index = (int) (Math.random() * totalCount);
			transitionSequence[j] = allTransition[index];
		}
		return transitionSequence;
	}
}
