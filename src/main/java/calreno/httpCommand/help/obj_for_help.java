/*
 * Declares a public class with no fields, constructors or methods.
 */
package calreno.httpCommand.help;

public class obj_for_help {
}
