package edu.ixlaza.pmglab.MR;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

/**
 * A method computed in R on an R server (Rserve); the connection is opened on construction.
 */
public abstract class RServerMR extends BaseMR {
    /**
     * execR closes this connection whatever the outcome, so an instance serves a single execR
     * call.
     */
    protected RConnection rcon;

    public RServerMR(String rServerHost, int rServerPort) {
        super(0L);
        try {
            rcon = new RConnection(rServerHost, rServerPort);
        } catch (RserveException e) {
            throw new IllegalStateException("Failed to connect to the R server at " + rServerHost + ":" + rServerPort, e);
        }
    }

    public RServerMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, String rServerHost, int rServerPort) {
        this(rServerHost, rServerPort);
        setInputData(new MRInputData(betaX, betaY, betaXSe, betaYSe));
    }

    protected String getString(String key) {
        return (String) get(key);
    }

    protected String getStringDefault(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : (String) value;
    }

    protected int getInt(String key) {
        // The key must be set, or unboxing throws NullPointerException.
        return (Integer) get(key);
    }

    /**
     * Hands the inputs to R as bx, by, bxse and byse, evaluates the scripts in turn, stores the
     * last one's value c(beta, se, p) and closes the connection.
     */
    protected int execR(String... scripts) {
        try {
            rcon.assign("bx", (double[]) get("betaX"));
            rcon.assign("by", (double[]) get("betaY"));
            rcon.assign("bxse", (double[]) get("betaXSe"));
            rcon.assign("byse", (double[]) get("betaYSe"));
            // scripts must not be empty, or value is still null when it is read below.
            REXP value = null;
            for (int i = 0; i < scripts.length; i++) {
                // A script before the last ends in NULL, as R can hand no function back.
                value = rcon.parseAndEval("try({" + scripts[i] + (i < scripts.length - 1 ? "\nNULL" : "") + "\n}, silent = TRUE)");
                // With silent = TRUE, an R error comes back as a try-error value holding the
                // message instead of raising.
                if (value.inherits("try-error")) {
                    throw new IllegalStateException("R failed in " + getClass().getSimpleName() + ": " + value.asString().trim());
                }
            }
            // The last script must yield at least three numbers; only the first three are kept.
            double[] result = value.asDoubles();
            set("beta", result[0]);
            set("se", result[1]);
            set("p", result[2]);
            return 0;
        } catch (REngineException | REXPMismatchException e) {
            throw new IllegalStateException("R failed in " + getClass().getSimpleName() + ": " + e.getMessage(), e);
        } finally {
            // In finally, so a failed script still releases the connection.
            rcon.close();
        }
    }
}
