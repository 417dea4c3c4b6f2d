/*
 * Gives each bindable property name a fixed integer id, numbered 0 to 7, which the binding mapper
 * translates back into names.
 */
package calvidex.it.ersalute;

public class BR {
  public static final int _all = 0;

  public static final int day = 1;

  public static final int day_number = 2;

  public static final int hour = 3;

  public static final int location = 4;

  public static final int month = 5;

  public static final int organization = 6;

  public static final int year = 7;
}
