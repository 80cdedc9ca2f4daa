/*
 * Orders medal tallies descending by gold, then silver, then bronze.
 */
package raltavio.raltavio;

public class Medals implements Comparable<Medals> {
	
	public int gold;
	public int silver;
	public int bronze;

    @Override
    public int compareTo(Medals b) {
        // b minus this, so 3 gold against 1 gold is negative and sorts first.
        int rv = b.gold - gold;
        if (rv == 0) {
            rv = b.silver - silver;
            if (rv == 0) {
                rv = b.bronze - bronze;
            }
        }
        return rv;
    }

}
