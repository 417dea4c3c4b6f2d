package calvidex.it.ersalute;

/**
 * Empty class that triggers the data binding annotation processor.
 */
public class DataBindingTriggerClass {
}
