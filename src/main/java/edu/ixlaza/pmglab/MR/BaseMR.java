package edu.ixlaza.pmglab.MR;

import java.util.HashMap;

/**
 * Base of the Mendelian randomization methods: inputs and results are kept by name. The inputs
 * are betaX, betaY, betaXSe and betaYSe (one value per instrument); exec() stores at least beta,
 * se and p.
 */
public abstract class BaseMR implements Cloneable {
    /**
     * Inputs and results share this one map, so a result stored under an input's name would
     * overwrite that input.
     */
    private HashMap<String, Object> values = new HashMap<>();
    protected long randomSeed;

    public BaseMR(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    public BaseMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, long randomSeed) {
        this(randomSeed);
        setInputData(new MRInputData(betaX, betaY, betaXSe, betaYSe));
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    protected double getDoubleDefault(String key, double defaultValue) {
        Object value = get(key);
        // An absent key gives the default. A value stored under the key that is not a Double
        // throws ClassCastException.
        return value == null ? defaultValue : (Double) value;
    }

    /**
     * NaN until exec() has stored "beta"; the same holds for se and p.
     */
    public double getBeta() {
        return getDoubleDefault("beta", Double.NaN);
    }

    public double getSe() {
        return getDoubleDefault("se", Double.NaN);
    }

    public double getP() {
        return getDoubleDefault("p", Double.NaN);
    }

    /**
     * Runs the method on the stored inputs and stores its results; 0 means success.
     */
    public abstract int exec();

    /**
     * The copy has its own table of values; the arrays in it are shared until replaced by set.
     */
    @Override
    public BaseMR clone() throws CloneNotSupportedException {
        BaseMR clone = (BaseMR) super.clone();
        // super.clone() would share the map. A fresh copy lets the clone's set() calls, such as
        // new bootstrap inputs, leave this object untouched.
        clone.values = new HashMap<>(values);
        return clone;
    }

    /**
     * The four inputs as held by MRInputData.
     */
    MRInputData getInputData() {
        // An input that was never set comes back as a null array.
        return new MRInputData((double[]) get("betaX"), (double[]) get("betaY"), (double[]) get("betaXSe"), (double[]) get("betaYSe"));
    }

    void setInputData(MRInputData data) {
        set("betaX", data.getBetaX());
        set("betaY", data.getBetaY());
        set("betaXSe", data.getBetaXSe());
        set("betaYSe", data.getBetaYSe());
    }
}
