package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.service.RaterStatisticCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Krippendorff's alpha for nominal ratings: 1 - observed disagreement / expected disagreement,
 * computed from the coincidence matrix of the values paired within each question. Questions with
 * fewer than two ratings do not count.
 */
public class KrippendorffsAlphaCalculator implements RaterStatisticCalculator
{
  @Override
  public float calculate( float[][] ratings )
  {
    // coincidences[c][k], over the distinct values seen
    TreeMap<Float, Integer> index = new TreeMap<Float, Integer>();
    for ( float[] rater : ratings )
    {
      for ( float v : rater )
      {
        // A negative rating counts as no rating and is left out everywhere.
        if ( v >= 0 )
        {
          index.putIfAbsent( v, 0 );
        }
      }
    }
    // Renumbers the distinct values 0, 1, 2 and so on in ascending order, so they can index the
    // matrix.
    int i = 0;
    for ( Float v : index.keySet() )
    {
      index.put( v, i++ );
    }
    double[][] o = new double[ index.size() ][ index.size() ];
    // The first rater's row sets the number of questions. Shorter rows are checked below, and
    // entries past that length in longer rows are never read.
    int questions = ratings.length == 0 ? 0 : ratings[ 0 ].length;
    for ( int q = 0; q < questions; q++ )
    {
      List<Integer> values = new ArrayList<Integer>();
      for ( float[] rater : ratings )
      {
        if ( q < rater.length && rater[ q ] >= 0 )
        {
          values.add( index.get( rater[ q ] ) );
        }
      }
      int m = values.size();
      if ( m < 2 )
      {
        continue;
      }
      for ( int a = 0; a < m; a++ )
      {
        for ( int b = 0; b < m; b++ )
        {
          if ( a != b )
          {
            // Each ordered pair adds 1/(m-1), so a question adds m in all. For ratings 1, 1, 2 (m
            // = 3) each pair adds 0.5, giving 1 to cell (1,1), 1 to (1,2) and 1 to (2,1).
            o[ values.get( a ) ][ values.get( b ) ] += 1.0 / ( m - 1 );
          }
        }
      }
    }
    double[] nc = new double[ o.length ];
    double n = 0;
    for ( int c = 0; c < o.length; c++ )
    {
      for ( int k = 0; k < o.length; k++ )
      {
        nc[ c ] += o[ c ][ k ];
      }
      n += nc[ c ];
    }
    double observed = 0;
    double expected = 0;
    for ( int c = 0; c < o.length; c++ )
    {
      for ( int k = 0; k < o.length; k++ )
      {
        if ( c != k )
        {
          observed += o[ c ][ k ];
          expected += nc[ c ] * nc[ k ];
        }
      }
    }
    // Also reached when no question has two ratings, because every nc is then zero.
    if ( expected == 0 )
    {
      // every rating is the same value: full agreement
      return 1.0f;
    }
    return (float) ( 1.0 - ( n - 1 ) * observed / expected );
  }
}
