package raltavio.ruleset.finncup;

/**
 * Builds the series specifications of the Finn Cup 2013 ruleset: the same list as Finn Cup 2014.
 */
public class FC2013SeriesListBuilder extends FC2014SeriesListBuilder
{
}
