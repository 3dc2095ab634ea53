package de.priritor.reconfigure;

/**
 * An option for a select field: what is shown, the value, and an optional order among the options.
 */
public class LabelValue<T> {

    private final String label;
    private final T value;
    private final Integer order;

    public LabelValue(String label, T value) {
        this.label = label;
        this.value = value;
        this.order = null;
    }

    public LabelValue(String label, T value, int order) {
        this.label = label;
        this.value = value;
        this.order = order;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }

    public Integer getOrder() {
        return order;
    }
}
