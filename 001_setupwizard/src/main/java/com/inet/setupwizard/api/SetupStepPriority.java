package com.inet.setupwizard.api;

/**
 * The priority of a setup step. A higher number compares as greater.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority>
{

  private int value;

  /**
   *
   * @param value >= 0
   */
  public SetupStepPriority( int value )
  {
    // Values are kept non-negative, so value - o.value lies between -Integer.MAX_VALUE and
    // Integer.MAX_VALUE and cannot overflow.
    if( value < 0 )
    {
      throw new IllegalArgumentException( "value must not be negative" );
    }
    this.value = value;
  }

  @Override
  public int compareTo( SetupStepPriority o )
  {
    int diff = value - o.value;
    if( diff < 0 )
    {
      return -1;
    }
    if( diff > 0 )
    {
      return 1;
    }
    return 0;
  }

  /**
   * @return the value
   */
  public int getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return "Priority(" + value + ")";
  }

}
