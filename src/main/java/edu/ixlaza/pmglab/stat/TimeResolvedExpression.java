/*
 * Fits, for every gene in a delimited expression table, a generalized additive model of expression
 * against age plus per-sample covariates, then writes the model's age effect at each whole year
 * between the youngest and oldest sample. The Java side only drives an embedded Python
 * interpreter. It executes a script that imports numpy, pandas, pygam, joblib, scipy and tqdm and
 * defines the fitting functions, injects the paths and worker count as Python variables, and then
 * calls the entry function. All statistical work, parallelism and file output happen inside
 * Python.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;

import java.io.File;
import java.io.IOException;

/**
 * Stateless holder for one static pipeline step and a demonstration entry point.
 */
public class TimeResolvedExpression {
    /**
     * Blocks until the Python call returns. nThread becomes joblib's n_jobs, so 1 fits genes one
     * at a time and -1 lets joblib use every core. Nothing is returned and failures are not
     * rethrown, so the only result is the file at outputAgeResolvedExprPath.
     */
    public static void ageResolvedGeneExpression(String inputTimeExprPath, File outputAgeResolvedExprPath, int nThread){
        // todo 需确保当前环境下有pygam库
        GlobalPythonInterpreter interpreter = new GlobalPythonInterpreter();
        // The script expects the first column to hold gene names and every later column header to
        // encode one sample as age;value@type;value@type, for example 35;M@f;7.2@l. Age is parsed
        // as a float, values typed l or s become floats, and any other type stays text and is
        // later turned into integer codes by pd.factorize. The type list is read from the first
        // sample header only, with s prepended for age, so every header must list the same
        // covariates in the same order.
        try {
            // Each gene is fitted as a LinearGAM with a spline on age plus one term per covariate,
            // where pygam's l, s and f give linear, spline and factor terms. Only the age term's
            // partial dependence is predicted, on a grid where age steps by 1 and every other
            // covariate is held at its mean (numeric) or mode (factor). The standard error is the
            // 95% interval width over 2*1.96, so an interval from 1.0 to 4.92 gives 3.92/3.92 =
            // 1.0. A gene whose fit raises gets NaN rows instead of stopping the run.
            String pythonCode1 = "import os\n" +
                    "import numpy as np\n" +
                    "import pandas as pd\n" +
                    "from joblib import Parallel, delayed\n" +
                    "from pygam import LinearGAM, l, f, s\n" +
                    "import pygam\n" +
                    "from tqdm import tqdm\n" +
                    "from scipy import stats\n" +
                    "from joblib.externals.loky import get_reusable_executor\n"+
                    "\n" +
                    "def fit_single_gene(gene_name, expr_values, covs, cov_types, X_predict):\n" +
                    "    try:\n" +
                    "        formula=s(0)\n" +
                    "        for i in range(1,len(cov_types)):\n" +
                    "            formula+= getattr(pygam, str(cov_types[i]))(i)\n" +
                    "        gam = LinearGAM(formula)\n" +
                    "        gam.fit(covs, expr_values)\n" +
                    "        pred = gam.partial_dependence(term=0, X=X_predict, width=.95)\n" +
                    "        y_pred = pred[0]\n" +
                    "        intervals = pred[1]\n" +
                    "        Z = 1.96\n" +
                    "        se = (intervals[:, 1] - intervals[:, 0]) / (2 * Z)\n" +
                    "    except:\n" +
                    "        y_pred = np.full(len(X_predict), np.nan, dtype=float)\n" +
                    "        se = np.full(len(X_predict), np.nan, dtype=float)\n" +
                    "    return gene_name, y_pred, se\n" +
                    "\n" +
                    "def make_age_resolved_expr(input_expr,output_expr,n_jobs):\n" +
                    "    with_se=False\n" +
                    "    os.makedirs(os.path.dirname(output_expr),exist_ok=True)\n" +
                    "    df = pd.read_csv(input_expr, sep=None, engine='python')\n" +
                    "    col_names = df.columns[1:]\n" +
                    "    covs = []\n" +
                    "    cov_types = ['s']+[x.split('@')[1] for x in str(col_names[0]).strip().split(';')[1:]]\n"+
                    "    for col in col_names:\n" +
                    "        arr = str(col).strip().split(';')\n" +
                    "        cov=[float(arr[0])]\n" +
                    "        for it in arr[1:]:\n" +
                    "            tv=it.split('@')\n" +
                    "            val=tv[0]\n" +
                    "            tp=tv[1]\n" +
                    "            if tp in ['l','s']:\n" +
                    "                val=float(val)\n" +
                    "            cov.append(val)\n" +
                    "        covs.append(cov)\n" +
                    "    xdf = pd.DataFrame(covs)\n" +
                    "    for col in xdf.columns:\n" +
                    "        if xdf[col].dtype == object:\n" +
                    "            xdf[col], _ = pd.factorize(xdf[col])\n" +
                    "    covs=xdf.values\n"+
                    "    ages = covs[:,0]\n" +
                    "    min_age, max_age = min(ages), max(ages)\n" +
                    "    age_range  = np.arange(min_age, max_age + 1)\n" +
                    "    gene_names = df.iloc[:, 0].values\n" +
                    "    expr_matrix = df.iloc[:, 1:].values.astype(float)\n" +
                    "    init_covs = [age_range]\n" +
                    "    for i in range(1, covs.shape[1]):\n" +
                    "        if cov_types[i] in ['l','s']:\n" +
                    "            init_covs.append(np.full_like(age_range, np.nanmean(covs[:,i].astype(float))))\n" +
                    "        else:\n" +
                    "            init_covs.append(np.full_like(age_range, int(stats.mode(covs[:,i], keepdims=False).mode)))\n" +
                    "    init_covs = np.column_stack(init_covs)\n" +
                    "    X_predict = init_covs\n" +
                    "    with Parallel(n_jobs=n_jobs, verbose=0) as parellel:\n" +
                    "        results=parellel(\n" +
                    "            delayed(fit_single_gene)(\n" +
                    "                gene_names[i],\n" +
                    "                expr_matrix[i],\n" +
                    "                covs,\n" +
                    "                cov_types,\n" +
                    "                X_predict,\n" +
                    "            )\n" +
                    "            for i in tqdm(range(len(gene_names)), desc=\"Fitting GAM for each gene\")\n" +
                    "        )\n"+
                    "        genes=[r[0] for r in results]\n" +
                    "        pred_matrix = [r[1].tolist() for r in results]\n" +
                    "        se_matrix = [r[2].tolist() for r in results]\n" +
                    "        predicted_ages=[f'{int(ag)}' for ag in age_range]\n" +
                    "        # save\n" +
                    "        pred_matrix=np.array(pred_matrix)\n" +
                    "        if len(predicted_ages) != pred_matrix.shape[1]:\n" +
                    "            raise Exception(f'genes count is not equal to expr')\n" +
                    "        if not with_se:\n" +
                    "            result_df = pd.DataFrame({'Gene': genes})\n" +
                    "            for i, age in enumerate(predicted_ages):\n" +
                    "                result_df[str(age)] = pred_matrix[:, i]\n" +
                    "        else:\n" +
                    "            se_matrix = np.array(se_matrix)\n" +
                    "            result_df = pd.DataFrame({'Gene': genes})\n" +
                    "            for i, age in enumerate(predicted_ages):\n" +
                    "                result_df[f'{str(age)}.mean'] = pred_matrix[:, i]\n" +
                    "                result_df[f'{str(age)}.SE'] = se_matrix[:, i]\n" +
                    "        result_df.to_csv(output_expr, sep='\\t', index=False, lineterminator='\\n', float_format='%.6f')\n" +
                    "    get_reusable_executor().shutdown(wait=True, kill_workers=True)";
            String pythonCode = "import os\n" +
                    "import numpy as np\n" +
                    "import pandas as pd\n" +
                    "from joblib import Parallel, delayed\n" +
                    "from pygam import LinearGAM, l, f, s\n" +
                    "import pygam\n" +
                    "from tqdm import tqdm\n" +
                    "from scipy import stats\n" +
                    "\n" +
                    "\n" +
                    "def fit_single_gene(gene_name, expr_values, covs, cov_types, X_predict):\n" +
                    "    # try:\n" +
                    "    formula=s(0)\n" +
                    "    for i in range(1,len(cov_types)):\n" +
                    "        formula+= getattr(pygam, str(cov_types[i]))(i)\n" +
                    "    gam = LinearGAM(formula)\n" +
                    "    gam.fit(covs, expr_values)\n" +
                    "    pred = gam.partial_dependence(term=0, X=X_predict, width=.95)\n" +
                    "    y_pred = pred[0]\n" +
                    "    intervals = pred[1]\n" +
                    "    Z = 1.96\n" +
                    "    se = (intervals[:, 1] - intervals[:, 0]) / (2 * Z)\n" +
                    "    # except:\n" +
                    "    #     pred = np.full_like(predicted_ages, np.nan, dtype=float)\n" +
                    "    #     se = np.full_like(predicted_ages, np.nan, dtype=float)\n" +
                    "    return gene_name, y_pred, se\n" +
                    "\n" +
                    "def make_age_resolved_expr(input_expr,output_expr,n_jobs):\n" +
                    "    with_se=False\n" +
                    "    os.makedirs(os.path.dirname(output_expr),exist_ok=True)\n" +
                    "    # 修改这里：明确指定分隔符为制表符\n" +
                    "    df = pd.read_csv(input_expr, sep='\\t', engine='python')\n" +
                    "    col_names = df.columns[1:]\n" +
                    "    covs = []\n" +
                    "    cov_types = ['s']+[x.split('@')[1] for x in str(col_names[0]).strip().split(';')[1:]]\n"+
                    "    for col in col_names:\n" +
                    "        arr = str(col).strip().split(';')\n" +
                    "        cov=[float(arr[0])]\n" +
                    "        for it in arr[1:]:\n" +
                    "            tv=it.split('@')\n" +
                    "            val=tv[0]\n" +
                    "            tp=tv[1]\n" +
                    "            if tp in ['l','s']:\n" +
                    "                val=float(val)\n" +
                    "            cov.append(val)\n" +
                    "        covs.append(cov)\n" +
                    "    xdf = pd.DataFrame(covs)\n" +
                    "    for col in xdf.columns:\n" +
                    "        if xdf[col].dtype == object:\n" +
                    "            xdf[col], _ = pd.factorize(xdf[col])\n" +
                    "    covs=xdf.values\n"+
                    "    ages = covs[:,0]\n" +
                    "    min_age, max_age = min(ages), max(ages)\n" +
                    "    age_range  = np.arange(min_age, max_age + 1)\n" +
                    "    gene_names = df.iloc[:, 0].values\n" +
                    "    expr_matrix = df.iloc[:, 1:].values.astype(float)\n" +
                    "    sex_col = np.full_like(age_range, int(stats.mode(covs[:,1], keepdims=False).mode))\n" +
                    "    rin_col = np.full_like(age_range, np.nanmean(covs[:,2]))\n" +
                    "    init_covs = np.column_stack((age_range,sex_col,rin_col))\n" +
                    "    X_predict = init_covs\n" +
                    "    with Parallel(n_jobs=n_jobs, verbose=0) as parallel:\n" +
                    "     results = parallel(\n" +
                    "        delayed(fit_single_gene)(\n" +
                    "            gene_names[i],\n" +
                    "            expr_matrix[i],\n" +
                    "            covs,\n" +
                    "            cov_types,\n" +
                    "            X_predict,\n" +
                    "        )\n" +
                    "        for i in tqdm(range(len(gene_names)), desc=\"Fitting GAM for each gene\")\n" +
                    "     )\n"+
                    "    genes=[r[0] for r in results]\n" +
                    "    pred_matrix = [r[1].tolist() for r in results]\n" +
                    "    se_matrix = [r[2].tolist() for r in results]\n" +
                    "    predicted_ages=[f'{int(ag)}' for ag in age_range]\n" +
                    "    # save\n" +
                    "    pred_matrix=np.array(pred_matrix)\n" +
                    "    if len(predicted_ages) != pred_matrix.shape[1]:\n" +
                    "        raise Exception(f'genes count is not equal to expr')\n" +
                    "    if not with_se:\n" +
                    "        result_df = pd.DataFrame({'Gene': genes})\n" +
                    "        for i, age in enumerate(predicted_ages):\n" +
                    "            result_df[str(age)] = pred_matrix[:, i]\n" +
                    "    else:\n" +
                    "        se_matrix = np.array(se_matrix)\n" +
                    "        result_df = pd.DataFrame({'Gene': genes})\n" +
                    "        for i, age in enumerate(predicted_ages):\n" +
                    "            result_df[f'{str(age)}.mean'] = pred_matrix[:, i]\n" +
                    "            result_df[f'{str(age)}.SE'] = se_matrix[:, i]\n" +
                    "    result_df.to_csv(output_expr, sep='\\t', index=False, lineterminator='\\n', float_format='%.6f')";
            // Executing the script runs the imports and defines fit_single_gene and
            // make_age_resolved_expr in the interpreter's global scope. It must come before the
            // call below. An ImportError here, for example when pygam is absent, jumps straight to
            // the catch.
            interpreter.exec(pythonCode1);
            // 向 Python 注入参数
            interpreter.setValue("input_path", inputTimeExprPath);
            // The canonical form is absolute, so os.path.dirname in the script always yields a
            // directory that os.makedirs can create; a bare relative file name would give an empty
            // dirname. Resolving the path can throw IOException, which the catch below handles.
            interpreter.setValue("output_path", outputAgeResolvedExprPath.getCanonicalPath());
            // These three variables are injected under exactly the names that runGAM references,
            // so the names and the call string must change together.
            interpreter.setValue("n_jobs", nThread);
            // 执行 Python 函数，为每个基因拟合 GAM 并输出按年龄预测的表达量
            String runGAM = "make_age_resolved_expr(input_path, output_path, n_jobs)";
            // The output is tab-separated, with a Gene column followed by one column per predicted
            // age and values written to six decimals. with_se is fixed to False inside the script,
            // so the computed standard errors are not written. Age labels are truncated with int:
            // sample ages 20 and 23 give columns 20, 21, 22 and 23, while a minimum of 20.5 gives
            // grid points 20.5 to 23.5 labelled 20 to 23. After writing, the script shuts down
            // joblib's reusable worker pool so no workers outlive the call.
            interpreter.exec(runGAM);
        }catch (Exception e){
            // Any Python or I/O error is printed and not rethrown. The method then returns
            // normally, so a caller must check for the output file itself.
            e.printStackTrace();
        }finally {
            // Runs on success and failure alike, so the per-call interpreter is always released.
            interpreter.close();
        }
    }
    /**
     * Demonstration run on a simulated table with two joblib workers; the output directory is
     * created by the script if it is missing.
     */
    public static void main(String[] args) throws IOException {
        String inputTimeExprFile="/home/user/local/tmp/simulated_expression.tsv";
        String outputAgeResolvedExprFile="/home/user/local/tmp/simulated_expression.GAM.tsv";
        int nThread=2;
        ageResolvedGeneExpression(inputTimeExprFile, new File(outputAgeResolvedExprFile), nThread);
    }
}
