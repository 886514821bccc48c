/** The class with the main() method. */
public class JT
{

  /** Main program entry point. Prints 529 to standard output and exits with 529 as the status code. */
  public static final void main (String[] p_arguments)
  {
    System.out.println("529");
    // Ends the JVM at once; POSIX shells see 529 & 0xFF = 17.
    System.exit(529);
  }

}
