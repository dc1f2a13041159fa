/*
 * Runs the MAPLE Mendelian randomization method in a remote R session reached through the
 * connection inherited from RServerMR. Callers store file paths and parameters by key with set;
 * the setters here cover the six files, and other keys such as sampleN1 are set directly. exec
 * copies these values into R variables, evaluates the embedded script and reads six fields of
 * mapleMR.result back into the same key store. The getters read from that store, so they only
 * return results after exec has run.
 */
package edu.ixlaza.pmglab.MR;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RserveException;

public class MapleMR extends RServerMR{
    public MapleMR(String rServerHost, int rServerPort) {
        super(rServerHost, rServerPort);
    }

    /**
     * 设置暴露因素的betaX文件来源
     *
     * @param betaXFile betaX文件路径
     */
    public void setBetaXFile(String betaXFile) {
        set("betaXFile", betaXFile);
    }

    /**
     * 设置结果的betaY文件来源
     *
     * @param betaYFile betaY文件路径
     */
    public void setBetaYFile(String betaYFile) {
        set("betaYFile", betaYFile);
    }

    /**
     * z-Score文件来源
     * @param zScoreXFile 暴露的z-Score文件路径
     */
    public void setZScoreXFile(String zScoreXFile) {
        set("zScoreXFile", zScoreXFile);
    }

    /**
     * z-Score文件来源
     * @param zScoreYFile 结果的z-Score文件路径
     */
    public void setZScoreYFile(String zScoreYFile) {
        set("zScoreYFile", zScoreYFile);
    }

    /**
     * sigma矩阵文件来源
     * @param sigmaXFile 暴露的sigma矩阵文件路径
     */
    public void setSigmaXFile(String sigmaXFile) {
        set("sigmaXFile", sigmaXFile);
    }

    /**
     * sigma矩阵文件来源
     * @param sigmaYFile 结果的sigma矩阵文件路径
     */
    public void setSigmaYFile(String sigmaYFile) {
        set("sigmaYFile", sigmaYFile);
    }


    /**
     * 获取相关多效性效应
     * @return 相关多效性效应
     */
    public double getCorrelatedPleiotropyEffect() {
        // Returns the value exec stored under this key; the cast unboxes it, so the stored object
        // has to be a Double.
        return (double) get("correlated_pleiotropy_effect");
    }

    /**
     * 获取sigmaeta结果
     * @return sigmaeta
     */
    public double getSigmaeta() {
        return (double) get("sigmaeta");
    }

    /**
     * 获取sigmabeta结果
     * @return sigmabeta
     */
    public double getSigmabeta() {
        return (double) get("sigmabeta");
    }

    @Override
    public int exec() {
        try {
            // These R variable names must match the names used in the script text of mapleMR,
            // which reads them by name.
            rcon.assign("betaXFile", getString("betaXFile"));
            rcon.assign("betaYFile", getString("betaYFile"));
            rcon.assign("zScoreXFile", getString("zScoreXFile"));
            rcon.assign("zScoreYFile", getString("zScoreYFile"));
            rcon.assign("sigmaXFile", getString("sigmaXFile"));
            rcon.assign("sigmaYFile", getString("sigmaYFile"));
            // ldscoreDir is the only file setting with a default; the script passes it to est_SS
            // as ldscore.dir.
            rcon.assign("ldscoreDir", getStringDefault("ldscoreDir", ""));
            // RConnection.assign takes arrays, so each scalar is wrapped in a one-element array
            // and arrives in R as a length-1 vector. The sample sizes and the Gibbs count have no
            // defaults here.
            rcon.assign("sampleN1", new int[]{getInt("sampleN1")});
            rcon.assign("sampleN2", new int[]{getInt("sampleN2")});
            rcon.assign("gibbsnumber", new int[]{getInt("gibbsnumber")});

            // The burn-in proportion and the eight prior shape and scale values fall back to these
            // defaults when they are not set, and they reach MAPLE as named arguments.
            rcon.assign("burninproportion", new double[]{getDoubleDefault("burninproportion", 0.2)});
            rcon.assign("pi_beta_shape", new double[]{getDoubleDefault("pi_beta_shape", 0.5)});
            rcon.assign("pi_beta_scale", new double[]{getDoubleDefault("pi_beta_scale", 4.5)});
            rcon.assign("pi_c_shape", new double[]{getDoubleDefault("pi_c_shape", 0.5)});
            rcon.assign("pi_c_scale", new double[]{getDoubleDefault("pi_c_scale", 9.5)});
            rcon.assign("pi_1_shape", new double[]{getDoubleDefault("pi_1_shape", 0.5)});
            rcon.assign("pi_1_scale", new double[]{getDoubleDefault("pi_1_scale", 1.5)});
            rcon.assign("pi_0_shape", new double[]{getDoubleDefault("pi_0_shape", 0.05)});
            rcon.assign("pi_0_scale", new double[]{getDoubleDefault("pi_0_scale", 9.95)});

            // The script must run before the result fields are read. The script stores its
            // output in mapleMR.result, which the reads below use.
            rcon.eval(mapleMR);
            // Each field is read with its own eval. asDouble throws REXPMismatchException when a
            // field is not numeric.
            double beta = rcon.eval("mapleMR.result$causal_effect").asDouble();
            double se = rcon.eval("mapleMR.result$cause.se").asDouble();
            double p = rcon.eval("mapleMR.result$causal_pvalue").asDouble();
            double correlated_pleiotropy_effect = rcon.eval("mapleMR.result$correlated_pleiotropy_effect").asDouble();
            double sigmaeta = rcon.eval("mapleMR.result$sigmaeta").asDouble();
            double sigmabeta = rcon.eval("mapleMR.result$sigmabeta").asDouble();
            set("beta", beta);
            set("se", se);
            set("p", p);
            set("correlated_pleiotropy_effect", correlated_pleiotropy_effect);
            set("sigmaeta", sigmaeta);
            set("sigmabeta", sigmabeta);
            // Success is always reported as 0; every failure surfaces as a thrown RuntimeException
            // instead of a return code.
            return 0;
        } catch (RserveException e) {
            // RserveException extends REngineException, so its catch has to come first or the code
            // would not compile. All three checked exceptions are wrapped unchecked.
            throw new RuntimeException(e);
        } catch (REngineException e) {
            throw new RuntimeException(e);
        } catch (REXPMismatchException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * fread, est_SS and MAPLE must already be available in the R session. Both summary tables need
     * a header with columns rs, beta, se, af, allele1, allele0, p_wald and n_obs, which are
     * renamed before being passed to est_SS. The z-score files are read without a header, using
     * only their first column. The sigma files are read without a header as whole matrices. The
     * diagonal and off-diagonal entries of paras$Omega become t1, t2 and t12, which are passed
     * positionally after the named arguments.
     */
    private final String mapleMR = "exp = fread(betaXFile,head=T)\n" +
            "exp_raw = exp[,c(\"rs\",\"beta\",\"se\",\"af\",\"allele1\",\"allele0\",\"p_wald\",\"n_obs\")] \n" +
            "colnames(exp_raw) = c(\"SNP\",\"b\",\"se\",\"frq_A1\",\"A1\",\"A2\",\"P\",\"N\")\n" +
            "out = fread(betaYFile,head=T)\n" +
            "out_raw = out[,c(\"rs\",\"beta\",\"se\",\"af\",\"allele1\",\"allele0\",\"p_wald\",\"n_obs\")] \n" +
            "colnames(out_raw) = c(\"SNP\",\"b\",\"se\",\"frq_A1\",\"A1\",\"A2\",\"P\",\"N\")\n" +
            "\n" +
            "paras = est_SS(dat1 = exp_raw,\n" +
            "               dat2 = out_raw,\n" +
            "               trait1.name = \"exp\",\n" +
            "               trait2.name = \"out\",\n" +
            "               ldscore.dir = ldscoreDir)\n" +
            "#paras$Omega\n" +
            "\n" +
            "#2.Run MAPLE\n" +
            "#load the z-score\n" +
            "zscorex = fread(zScoreXFile,head=F)\n" +
            "Zscore_1 = as.vector(zscorex[[1]])\n" +
            "zscorey = fread(zScoreYFile,head=F)\n" +
            "Zscore_2 = as.vector(zscorey[[1]])\n" +
            "\n" +
            "#load the LD matrix\n" +
            "Sigmaxin = fread(sigmaXFile,head=F)\n" +
            "Sigma1in = as.matrix(Sigmaxin)\n" +
            "Sigmayin = fread(sigmaYFile,head=F)\n" +
            "Sigma2in = as.matrix(Sigmayin)\n" +
            "\n" +
            "#load the sample size\n" +
            "samplen1 = sampleN1\n" +
            "samplen2 = sampleN2\n" +
            "\n" +
            "t1 = paras$Omega[1,1]\n" +
            "t2 = paras$Omega[2,2]\n" +
            "t12 = paras$Omega[1,2]\n" +
            "\n" +
            "mapleMR.result = MAPLE(Zscore_1,Zscore_2,Sigma1in,Sigma2in,samplen1,samplen2,Gibbsnumber=gibbsnumber,burninproportion=burninproportion,pi_beta_shape=pi_beta_shape,\n" +
            "              pi_beta_scale=pi_beta_scale,pi_c_shape=pi_c_shape,pi_c_scale=pi_c_scale,pi_1_shape=pi_1_shape,pi_1_scale=pi_1_scale,pi_0_shape=pi_0_shape,pi_0_scale=pi_0_scale,t1,t2,t12)\n";
}
