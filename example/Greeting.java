/*
 * Prints the outcome of loading the native library "greeting", then prints what its native greet
 * returns for each command-line argument.
 */
package example;

import de.syvalio.library.LoadLibrary;

/**
 * Loads the native library packed in this example's jar and greets each command-line argument through it.
 */
public class Greeting {

    private static native String greet(String name);

    public static void main(final String[] args) {
        System.out.println(LoadLibrary.load("greeting"));
        for (final String name : args) {
            // Works only after the load above, since greet has no Java body.
            System.out.println(greet(name));
        }
    }

}
