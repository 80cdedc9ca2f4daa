package raltavio.competition;

/** Sums counted awards. */
public class AwardSum {
	private int halves;
	private int count;

	public void add(Award award) {
		if (award != null) {
			halves += award.getHalves();
			count++;
		}
	}

	/** Adds the first n awards, except those at the two skipped indexes. */
	public void add(Award[] awards, int n, int skipIdx1, int skipIdx2) {
		for (int i = 0; i < n; ++i) {
			if (i != skipIdx1 && i != skipIdx2)
				add(awards[i]);
		}
	}

	/**
	 * @param normalize true to scale the sum to three awards (sum x 3 / count), false for the plain sum
	 */
	public Result toResult(boolean normalize) {
		if (!normalize)
			return new Result(0, halves * 50);
		// No counted awards give zero, which also avoids a division by zero.
		if (count == 0)
			return Result.ZERO;
		// Rounds sum x 3 / count half up: 33 halves over 4 awards give (9900 + 4) / 8 = 1238, so
		// 12.38.
		return new Result(0, (halves * 150 * 2 + count) / (2 * count));
	}
}
