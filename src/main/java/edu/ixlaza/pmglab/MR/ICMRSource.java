/*
 * Stores two R scripts as Java strings on the single enum constant, so other code reads the script
 * text through ICMRSource.INSTANCE. The Java side has no logic of its own; all computation happens
 * only when the R text is evaluated. The wccMR string defines wccMR1 before wccMR, which calls it
 * twice, so the whole string must be evaluated before wccMR is invoked. The Gibbs_sampling string
 * stands alone and attaches MendelianRandomization and truncnorm itself when it runs. Both fields
 * are public and not final, so a reassignment is seen by every caller that uses the shared
 * instance.
 */
package edu.ixlaza.pmglab.MR;

/**
 * An enum with one constant is the holder for the script text; the JVM creates the constant once
 * per class loader, and enum serialization cannot produce a second copy.
 */
public enum ICMRSource {
    /**
     * This is the only constant, so every reader of wccMR or Gibbs_sampling shares its fields,
     * which are assigned once when the enum class is initialised.
     */
    INSTANCE;

    /**
     * R text for wccMR1 and wccMR. wccMR1 sets c as the two-sided normal cut-off for p_thred (0.05
     * gives about 1.96). It then runs up to 100 rounds of stats::optimize in this order: gamma1
     * within mean ± 3 sd of beta_out/beta_ex (or fixed at gamma0 under H0), theta over the range
     * of beta_out, Sigma2 in [0, 1e8], then each x_winner[i] between 0 and 2*beta_ex[i], so
     * beta_ex -0.2 searches [-0.4, 0]. Each variant mixes a causal term weighted 1-local_fdr,
     * divided by the selection probability, with a null term weighted local_fdr. wccMR compares
     * the H1 fit with the gamma=0 fit in a 1-df chi-square test.
     */
    public String wccMR =
    ("wccMR1 = function(beta_ex,beta_ex_se,\n" +
        "                  beta_out,beta_out_se,\n" +
        "                  p_thred,fdr_thred,local_fdr,H0=FALSE,gamma0=0,gamma_tmp = NA,Sigma20 = NA){\n" +
        "    # 校正 #################################\n" +
        "    f = function(beta_exi,gamma1){\n" +
        "        mu = beta_exi / beta_ex_se[i]\n" +
        "        sigma2_mu_1 = (\n" +
        "            0\n" +
        "            # + gamma1^2 * (sigma2_mu[i]) * beta_ex_se[i]^2\n" +
        "            # + gamma1^2 * beta_ex_se[i]^2\n" +
        "            # + gamma1^2 * (1 + sigma2_mu[i]) * beta_ex_se[i]^2\n" +
        "        )\n" +
        "        \n" +
        "        logLikEst = (\n" +
        "            + log(+ (1 - local_fdr[i]) * \n" +
        "                      stats::dnorm((beta_out[i] - gamma1 * beta_exi - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se[i]^2 + Sigma2)) * \n" +
        "                      # stats::dnorm(Z[i] - mu)/(stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                      stats::dnorm(beta_ex[i] - beta_exi,0,beta_ex_se[i]) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                  \n" +
        "                  + local_fdr[i] * \n" +
        "                      stats::dnorm((beta_out[i] - 0 * beta_exi - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se[i]^2 + sigma2_mu_1 + Sigma2)) * \n" +
        "                      # stats::dnorm(Z[i] - 0)/(stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "                      stats::dnorm(beta_ex[i] - 0,0,beta_ex_se[i]) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            )\n" +
        "        )\n" +
        "        \n" +
        "        return(logLikEst)\n" +
        "    }\n" +
        "    \n" +
        "    f.gamma = function(gamma1){\n" +
        "        mu = x_winner / beta_ex_se\n" +
        "        \n" +
        "        sigma2_mu_1 = (\n" +
        "            0\n" +
        "            # + gamma1^2 * (sigma2_mu) * beta_ex_se^2\n" +
        "            # + gamma1^2 * beta_ex_se^2\n" +
        "            # +  gamma1^2 * (1 + sigma2_mu) * beta_ex_se^2\n" +
        "        )\n" +
        "        \n" +
        "        logLikEst = (\n" +
        "            + log(+ (1 - local_fdr) * \n" +
        "                      stats::dnorm((beta_out - gamma1 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2 + Sigma2)) * \n" +
        "                      stats::dnorm(Z - mu)/(stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                  \n" +
        "                  + local_fdr * \n" +
        "                      stats::dnorm((beta_out - 0 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2 + sigma2_mu_1 + Sigma2)) * \n" +
        "                      stats::dnorm(Z - 0)/(stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            )\n" +
        "        )\n" +
        "        \n" +
        "        return (\n" +
        "            sum(logLikEst)\n" +
        "        )\n" +
        "    }\n" +
        "    \n" +
        "    f.theta = function(theta){\n" +
        "        mu = x_winner / beta_ex_se\n" +
        "        \n" +
        "        sigma2_mu_1 = (\n" +
        "            0\n" +
        "            # + gamma1^2 * (sigma2_mu) * beta_ex_se^2\n" +
        "            # + gamma1^2 * beta_ex_se^2\n" +
        "            # +  gamma1^2 * (1 + sigma2_mu) * beta_ex_se^2\n" +
        "        )\n" +
        "        \n" +
        "        logLikEst = (\n" +
        "            + log(+ (1 - local_fdr) * \n" +
        "                      stats::dnorm((beta_out - gamma1 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2+ Sigma2)) * \n" +
        "                      # stats::dnorm(Z - mu)/(stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                      stats::dnorm(beta_ex - x_winner,0,beta_ex_se) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                  \n" +
        "                  + local_fdr * \n" +
        "                      stats::dnorm((beta_out - 0 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2 + sigma2_mu_1 + Sigma2)) * \n" +
        "                      # stats::dnorm(Z - 0)/(stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "                      stats::dnorm(beta_ex - 0,0,beta_ex_se) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            )\n" +
        "        )\n" +
        "        \n" +
        "        return (\n" +
        "            sum(logLikEst)\n" +
        "        )\n" +
        "    }\n" +
        "    \n" +
        "    f.sigma2 = function(Sigma2){\n" +
        "        mu = x_winner / beta_ex_se\n" +
        "        \n" +
        "        sigma2_mu_1 = (\n" +
        "            0\n" +
        "            # + gamma1^2 * (sigma2_mu) * beta_ex_se^2\n" +
        "            # + gamma1^2 * beta_ex_se^2\n" +
        "            # +  gamma1^2 * (1 + sigma2_mu) * beta_ex_se^2\n" +
        "        )\n" +
        "        \n" +
        "        logLikEst = (\n" +
        "            + log(+ (1 - local_fdr) * \n" +
        "                      stats::dnorm((beta_out - gamma1 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2 + Sigma2)) * \n" +
        "                      # stats::dnorm(Z - mu)/(stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                      stats::dnorm(beta_ex - x_winner,0,beta_ex_se) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "                  \n" +
        "                  + local_fdr * \n" +
        "                      stats::dnorm((beta_out - 0 * x_winner - theta), \n" +
        "                                   mean = 0,            \n" +
        "                                   sd = sqrt(beta_out_se^2 + sigma2_mu_1 + Sigma2)) * \n" +
        "                      # stats::dnorm(Z - 0)/(stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "                      stats::dnorm(beta_ex - 0,0,beta_ex_se) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            )\n" +
        "        )\n" +
        "        \n" +
        "        return (\n" +
        "            sum(logLikEst)\n" +
        "        )\n" +
        "    }\n" +
        "    \n" +
        "    \n" +
        "    c <- stats::qnorm((p_thred)/2, lower.tail=FALSE) # 阈值\n" +
        "    Z = beta_ex / beta_ex_se\n" +
        "    sigma2_mu =  - ((-Z + c) * stats::dnorm(-Z + c) -  (-Z - c) * stats::dnorm(-Z - c))/\n" +
        "        (stats::pnorm(-c + Z) + stats::pnorm(-c - Z)) + \n" +
        "        ((stats::dnorm(-Z + c) - stats::dnorm(-Z - c)) /\n" +
        "             (stats::pnorm(-c + Z) + stats::pnorm(-c - Z))) ^ 2\n" +
        "    \n" +
        "    \n" +
        "    # 计算初始值\n" +
        "    \n" +
        "    gamma1 = 0 # median(beta_out/beta_ex)\n" +
        "    \n" +
        "    if(!is.na(Sigma20)){\n" +
        "        Sigma2 = Sigma20\n" +
        "    }else{\n" +
        "        Sigma2 = 0\n" +
        "    }\n" +
        "    theta = 0\n" +
        "    x_winner = beta_ex\n" +
        "    x_tmp = beta_ex\n" +
        "    \n" +
        "    sigma2_mu = rep(0,length(beta_ex))\n" +
        "    \n" +
        "    gamma_min = mean(beta_out/beta_ex) - 3 * sd(beta_out/beta_ex)\n" +
        "    gamma_max = mean(beta_out/beta_ex) + 3 * sd(beta_out/beta_ex)\n" +
        "    \n" +
        "    # 迭代\n" +
        "    for(.. in seq(100)){\n" +
        "        gamma_b = gamma1\n" +
        "        x_winner_b =  x_winner\n" +
        "        Sigma2_b = Sigma2\n" +
        "        \n" +
        "        # Step for gamma1\n" +
        "        if(H0){\n" +
        "            gamma1 = gamma0\n" +
        "        }else{\n" +
        "            gamma1 <- stats::optimize(f.gamma, c(gamma_min,gamma_max),tol = 1e-8,maximum = T)$maximum\n" +
        "        }\n" +
        "        \n" +
        "        # Step for theta\n" +
        "        theta <- stats::optimize(f.theta, c(min(beta_out)-1e-8,max(beta_out) + 1e-8),tol = 1e-8,maximum = T)$maximum\n" +
        "        \n" +
        "        # Step for Sigma2\n" +
        "        Sigma2 <- stats::optimize(f.sigma2, c(0,1e8),tol =(1e-8),maximum = T)$maximum\n" +
        "        \n" +
        "        # Step for x_\n" +
        "        for(i in seq(length(beta_ex))){\n" +
        "            x_tmp[i] <- stats::optimize(f, c(0, 2 * beta_ex[i]),tol = 1e-8,maximum = T, gamma1 = gamma1)$maximum\n" +
        "        }\n" +
        "        \n" +
        "        x_winner = x_tmp\n" +
        "        \n" +
        "        # print(c(..,gamma1,Sigma2,theta))\n" +
        "        if((gamma_b - gamma1)^2 < 1e-8 &&\n" +
        "           sum((Sigma2_b - Sigma2)) < 1e-8 &&\n" +
        "           sum((x_winner_b - x_winner)^2) < 1e-8){\n" +
        "            break\n" +
        "        }\n" +
        "    }\n" +
        "    \n" +
        "    if(is.na(gamma_tmp)){\n" +
        "        gamma_tmp = gamma1\n" +
        "    }\n" +
        "    \n" +
        "    Z = beta_ex / beta_ex_se\n" +
        "    mu = x_winner / beta_ex_se\n" +
        "    \n" +
        "    sigma2_mu_1 = (\n" +
        "        0\n" +
        "        # + gamma1^2 * (sigma2_mu) * beta_ex_se^2\n" +
        "        # + gamma1^2 * beta_ex_se^2\n" +
        "        # +  gamma1^2 * (1 + sigma2_mu) * beta_ex_se^2\n" +
        "    )\n" +
        "    \n" +
        "    LH = (\n" +
        "        + (+ (1 - local_fdr) * \n" +
        "               stats::dnorm((beta_out - gamma1 * x_winner - theta), \n" +
        "                            mean = 0,            \n" +
        "                            sd = sqrt(beta_out_se^2+ Sigma2)) * \n" +
        "               # stats::dnorm(Z - mu)/(stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "               stats::dnorm(beta_ex - x_winner,0,beta_ex_se) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "           \n" +
        "           + local_fdr * \n" +
        "               stats::dnorm((beta_out - 0 * x_winner - theta), \n" +
        "                            mean = 0,            \n" +
        "                            sd = sqrt(beta_out_se^2 + sigma2_mu_1 + Sigma2)) * \n" +
        "               # stats::dnorm(Z - 0)/(stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "               stats::dnorm(beta_ex - 0,0,beta_ex_se) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "        )\n" +
        "    )\n" +
        "    \n" +
        "    return(list(gamma = gamma1,theta = theta,Sigma2=Sigma2 ,logLH = LH,x_winner=x_winner))\n" +
        "}\n" +
        "\n" +
        "wccMR = function(beta_ex,beta_ex_se,\n" +
        "                 beta_out,beta_out_se,\n" +
        "                 p_thred,fdr_thred,local_fdr,Sigma20 = NA){\n" +
        "    resultsH1 = wccMR1(beta_ex,beta_ex_se,\n" +
        "                       beta_out,beta_out_se,\n" +
        "                       p_thred,fdr_thred,local_fdr,H0=FALSE,Sigma20 = Sigma20)\n" +
        "    \n" +
        "    resultsH0 = wccMR1(beta_ex,beta_ex_se,\n" +
        "                       beta_out,beta_out_se,\n" +
        "                       p_thred,fdr_thred,local_fdr,H0=T,gamma0 = 0,gamma_tmp = resultsH1$gamma,Sigma20 = Sigma20)\n" +
        "    \n" +
        "    c <- stats::qnorm((p_thred)/2, lower.tail=FALSE) # 阈值\n" +
        "    Z = beta_ex / beta_ex_se\n" +
        "    mu = resultsH1$x_winner / beta_ex_se\n" +
        "    H1_correct = log(stats::dnorm(Z - mu) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu)))\n" +
        "    \n" +
        "    mu = resultsH0$x_winner / beta_ex_se\n" +
        "    H0_correct = log(stats::dnorm(Z - mu) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu)))\n" +
        "    # - mean(local_fdr)*abs(H1_correct - H0_correct)\n" +
        "    \n" +
        "    Pvalue = pchisq(2 * sum(resultsH1$logLH-resultsH0$logLH - fdr_thred*abs(H1_correct - H0_correct)) ,1,lower.tail = F) #  * 2\n" +
        "    \n" +
        "    # # 计算se\n" +
        "    # Cup = c()\n" +
        "    # for(i in seq(100)){\n" +
        "    #     INDs = sample(seq(length(beta_ex)),length(beta_ex),replace = T)\n" +
        "    # \n" +
        "    #     beta_ex1 = beta_ex[INDs]\n" +
        "    #     beta_ex_se1 = beta_ex_se[INDs]\n" +
        "    #     beta_out1 = beta_out[INDs]\n" +
        "    #     beta_out_se1 = beta_out_se[INDs]\n" +
        "    # \n" +
        "    #     result = wccMR1(beta_ex1,beta_ex_se1,\n" +
        "    #                     beta_out1,beta_out_se1,\n" +
        "    #                     p_thred,local_fdr,H0=FALSE)\n" +
        "    #     # print(c(i,result$gamma))\n" +
        "    #     Cup = c(Cup, result$gamma)\n" +
        "    # }\n" +
        "    # \n" +
        "    # # plot(density(Cup))\n" +
        "    # Pvalue = min(sum(Cup<0)/length(Cup) * 2,sum(Cup>0)/length(Cup) * 2)\n" +
        "    \n" +
        "    return(list(gamma = resultsH1$gamma,theta = resultsH1$theta,Sigma2=resultsH1$Sigma2, Pvalue=Pvalue,x_winner=resultsH1$x_winner))\n" +
        "}");

    /**
     * R text for Gibbs_sampling, a Metropolis-within-Gibbs sampler over 2n+3 values: n x_winner, n
     * weights w, then gamma1, theta and Sigma2. Each step picks one index in turn, gets a proposal
     * from para_generation and accepts it with probability exp(min(0, change in f)). f adds a
     * Beta(local_fdr*(N-2)+1, …) log prior on w, which is flat for the default N=2. The last three
     * values are stored in para_num*2000 rows, which is 46000 for n=10. Batches repeat until the
     * Geweke checks pass and the sign-based p-value exceeds 0.1 or iter passes 5, or until iter
     * reaches 10. Posterior-predictive weighted medians then give Q and heterogeneity = 2*min(Q,
     * 1-Q).
     */
    public String Gibbs_sampling =
    ("Gibbs_sampling = function(beta_ex,beta_ex_se,\n" +
        "                          beta_out,beta_out_se,\n" +
        "                          p_thred,local_fdr,N=2){\n" +
        "\n" +
        "    \n" +
        "    c <- stats::qnorm((p_thred)/2, lower.tail=FALSE) # \ufffd\ufffd\u05b5\n" +
        "    Z = beta_ex / beta_ex_se\n" +
        "\n" +
        "    gamma1_init = median(beta_out/beta_ex)\n" +
        "    gamma1_se = sd(beta_out/beta_ex)\n" +
        "    gamma1_min = min(beta_out/beta_ex)\n" +
        "    gamma1_max = max(beta_out/beta_ex) \n" +
        "    \n" +
        "    theta_mean = median(beta_out)\n" +
        "    theta_se = sd(beta_out)\n" +
        "    theta_min = min(beta_out)\n" +
        "    theta_max = max(beta_out)\n" +
        "    \n" +
        "    minSigma2 = min(beta_out)^2 * 1e-8\n" +
        "    maxSigma2 = var(beta_out)\n" +
        "    \n" +
        "\n" +
        "    f_simWithBound = function(parameter, low,upp,fluRange = 1,lowBound = -10,uppBound = 10){\n" +
        "        x0 = -log((upp - low)/(max(parameter - low,1e-8) ) - 1)\n" +
        "        randlow=x0 - fluRange/2\n" +
        "        randupp=x0 + fluRange/2\n" +
        "        \n" +
        "        randupp[which(randlow<= lowBound)]=lowBound+fluRange\n" +
        "        randlow[which(randlow<= lowBound)]=lowBound\n" +
        "        \n" +
        "        randlow[which(randupp>=uppBound)]=uppBound-fluRange\n" +
        "        randupp[which(randupp>=uppBound)]=uppBound\n" +
        "        \n" +
        "        x = runif(length(parameter),randlow,randupp)\n" +
        "        newPar = (upp - low) / (1 + exp(-x)) + low\n" +
        "        \n" +
        "        newPar[which(newPar == upp)] = (upp - 1e-8 * abs(upp))[which(newPar == upp)]\n" +
        "        newPar[which(newPar == low)] = (low + 1e-8 * abs(low))[which(newPar == low)]\n" +
        "        \n" +
        "        return(newPar)\n" +
        "    }\n" +
        "    \n" +
        "    f_simSigma2WithBound = function(parameter, low,upp,fluRange = 1){\n" +
        "        x0 = -log10(max(parameter,low))\n" +
        "        randlow=x0 - fluRange/2\n" +
        "        randupp=x0 + fluRange/2\n" +
        "        \n" +
        "        lowBound = -log10(upp)\n" +
        "        uppBound = -log10(low)\n" +
        "        \n" +
        "        randupp[which(randlow<= lowBound)]=lowBound+fluRange\n" +
        "        randlow[which(randlow<= lowBound)]=lowBound\n" +
        "        \n" +
        "        randlow[which(randupp>=uppBound)]=uppBound-fluRange\n" +
        "        randupp[which(randupp>=uppBound)]=uppBound\n" +
        "        \n" +
        "        x = runif(length(parameter),randlow,randupp)\n" +
        "        newPar = 10^(-x)\n" +
        "        \n" +
        "        return(newPar)\n" +
        "    }\n" +
        "    \n" +
        "    f_simEffWithBound = function(parameter, low,upp,fluRange = 1){\n" +
        "        x0 = parameter\n" +
        "        randlow=x0 - fluRange/2\n" +
        "        randupp=x0 + fluRange/2\n" +
        "        \n" +
        "        lowBound = low\n" +
        "        uppBound = upp\n" +
        "        \n" +
        "        randupp[which(randlow<= lowBound)]=lowBound+fluRange\n" +
        "        randlow[which(randlow<= lowBound)]=lowBound\n" +
        "        \n" +
        "        randlow[which(randupp>=uppBound)]=uppBound-fluRange\n" +
        "        randupp[which(randupp>=uppBound)]=uppBound\n" +
        "        \n" +
        "        x = runif(length(parameter),randlow,randupp)\n" +
        "        newPar = x\n" +
        "        \n" +
        "        return(newPar)\n" +
        "        \n" +
        "    }\n" +
        "    \n" +
        "    para_generation = function(ind,parameters){\n" +
        "        parameter = parameters[ind]\n" +
        "        if(ind <= length(beta_ex)){\n" +
        "            randomX = f_simEffWithBound(parameter,beta_ex[ind] - (c + 10) * beta_ex_se[ind], beta_ex[ind] + (c + 10) * beta_ex_se[ind],beta_ex_se[ind] * 6)\n" +
        "\n" +
        "            parameters[ind] = randomX\n" +
        "            return(parameters)\n" +
        "        }else if(ind <= 2 * length(beta_ex)){\n" +
        "            randomSelect = runif(1)\n" +
        "            if(randomSelect <= 0.5){\n" +
        "                randomw = f_simEffWithBound(parameters[ind],0, 1, 0.1)\n" +
        "            }else{\n" +
        "                randomw = f_simWithBound(parameters[ind],0, 1, 1)\n" +
        "            }\n" +
        "            \n" +
        "            parameters[ind] = randomw\n" +
        "            return(parameters)\n" +
        "        }else if(ind <= 1+2 * length(beta_ex)){\n" +
        "            randomGamma = f_simEffWithBound(parameter,gamma1_init - (c + 10) * gamma1_se,gamma1_init + (c + 10) * gamma1_se,theta_se * 6)\n" +
        "            \n" +
        "            parameters[ind] = randomGamma\n" +
        "            return(parameters)\n" +
        "            \n" +
        "            \n" +
        "        }else if(ind <= 2+2 * length(beta_ex)){\n" +
        "            randomTheta = f_simEffWithBound(parameter,theta_mean - (c + 10) * theta_se,theta_mean + (c + 10) * theta_se,theta_se * 6)\n" +
        "            parameters[ind] = randomTheta\n" +
        "            return(parameters)\n" +
        "        }else{\n" +
        "            randomSelect = runif(1)\n" +
        "            if(randomSelect < 0.5){\n" +
        "                randomSigma2 = f_simEffWithBound(parameters[ind],0, maxSigma2 * 2, maxSigma2 * 0.1)\n" +
        "            }else if(randomSelect <= 1){\n" +
        "                randomSigma2 = f_simSigma2WithBound(parameters[ind],minSigma2,1,1)\n" +
        "            }\n" +
        "        \n" +
        "            parameters[ind] = randomSigma2\n" +
        "            return(parameters)\n" +
        "        }\n" +
        "    }\n" +
        "    \n" +
        "    \n" +
        "    f = function(ind, parameters){\n" +
        "        x_winner = parameters[1:length(beta_ex)]\n" +
        "        w = parameters[(length(beta_ex) + 1) :( 2 * length(beta_ex))]\n" +
        "        gamma1 = parameters[1+2 * length(beta_ex)]\n" +
        "        theta = parameters[2+2 * length(beta_ex)]\n" +
        "        Sigma2 = parameters[3+2 * length(beta_ex)]\n" +
        "        \n" +
        "        # Sigma2 = 0# randomSigma2 = runif(1) * 1e-9 ###################################################################################################\n" +
        "        \n" +
        "        mu = x_winner / beta_ex_se\n" +
        "\n" +
        "        if(ind <= 2 * length(beta_ex)){\n" +
        "            ind = (ind - 1) %%  length(beta_ex) + 1\n" +
        "            \n" +
        "            like1 = stats::dnorm((beta_out[ind] - gamma1 * x_winner[ind] - theta),\n" +
        "                                 mean = 0,\n" +
        "                                 sd = sqrt(beta_out_se[ind]^2 + Sigma2) \n" +
        "            ) * \n" +
        "                stats::dnorm(beta_ex[ind] - x_winner[ind],0,beta_ex_se[ind]) / (stats::pnorm(-c + mu[ind]) + stats::pnorm(-c - mu[ind]))\n" +
        "            like2 = stats::dnorm((beta_out[ind] - theta),\n" +
        "                                 mean = 0,\n" +
        "                                 sd = sqrt(beta_out_se[ind]^2 + Sigma2)\n" +
        "            ) *\n" +
        "                stats::dnorm(beta_ex[ind] - 0, 0, beta_ex_se[ind]) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            \n" +
        "            logLikEst = (\n" +
        "                + log ((1 - w[ind]) *like1\n" +
        "                           \n" +
        "                       \n" +
        "                       + w[ind] *like2\n" +
        "                           \n" +
        "                )\n" +
        "                + stats::dbeta(w[ind ], local_fdr[ind] * (N-2) + 1, N - (local_fdr[ind] * (N-2) + 1),log = T) \n" +
        "            )\n" +
        "        }else{\n" +
        "            \n" +
        "            like1 = stats::dnorm((beta_out - gamma1 * x_winner - theta),\n" +
        "                                 mean = 0,\n" +
        "                                 sd = sqrt(beta_out_se^2 + Sigma2) \n" +
        "            ) * \n" +
        "                stats::dnorm(beta_ex - x_winner,0,beta_ex_se) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "            like2 = stats::dnorm((beta_out - gamma1 * x_winner*0 - theta),\n" +
        "                                 mean = 0,\n" +
        "                                 sd = sqrt(beta_out_se^2 + Sigma2)\n" +
        "            ) *\n" +
        "                stats::dnorm(beta_ex - 0, 0, beta_ex_se) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "            \n" +
        "            # w = like2/(like1 + like2)\n" +
        "            # N_out=length(beta_out)*w[1]\n" +
        "            # w=((length(beta_out) - N_out) * like2) / ((length(beta_out) - N_out) * like2 + N_out * like1)\n" +
        "            \n" +
        "            logLikEst = (\n" +
        "                + log ((1 - w) * like1\n" +
        "                           \n" +
        "                       \n" +
        "                       + w *like2\n" +
        "                           \n" +
        "                )\n" +
        "                + stats::dbeta(w, local_fdr * (N-2) + 1, N - (local_fdr * (N-2) + 1),log = T)\n" +
        "            )\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        \n" +
        "        \n" +
        "        return(sum(\n" +
        "            logLikEst\n" +
        "        ) \n" +
        "        )\n" +
        "    }\n" +
        "    \n" +
        "    alpha = function(ind,new_parameters,old_parameters){\n" +
        "        return(min(0, f(ind,new_parameters) - f(ind,old_parameters)))\n" +
        "    }\n" +
        "    \n" +
        "    iter = 0\n" +
        "    while(1){\n" +
        "        if(iter == 0){\n" +
        "            iter = iter + 1\n" +
        "            # first step: initial\n" +
        "            para_num = 3+2 * length(beta_ex)\n" +
        "            save_num = para_num * 1000 * 2\n" +
        "            dat_parameters = matrix(rep(0,save_num*3),nrow = save_num)\n" +
        "            tmpParameters = c(beta_ex,local_fdr,median(beta_out/beta_ex),mean(beta_out),var(beta_out))\n" +
        "            \n" +
        "            # Cup_like = c()\n" +
        "            for(. in seq(0,(save_num*2) )){\n" +
        "                old_parameters = tmpParameters\n" +
        "                \n" +
        "                # generate new parameters\n" +
        "                new_parameters = old_parameters\n" +
        "                ind = . %% para_num + 1\n" +
        "                new_parameters = para_generation(ind,old_parameters) \n" +
        "                \n" +
        "                # Pass or reject\n" +
        "                u = runif(1)\n" +
        "                if(u < exp(alpha(ind,new_parameters,old_parameters)) ){\n" +
        "                    tmpParameters = new_parameters\n" +
        "                }else{\n" +
        "                    tmpParameters = old_parameters\n" +
        "                }\n" +
        "                \n" +
        "                dat_parameters[(.+1)%%save_num+1,] = tmpParameters[(para_num - 2):para_num]\n" +
        "            }\n" +
        "        }else{\n" +
        "            dat_parameters1 = matrix(rep(0,save_num*3),nrow = save_num)\n" +
        "\n" +
        "            for(. in seq(0,save_num)){\n" +
        "                old_parameters = tmpParameters\n" +
        "                \n" +
        "                # generate new parameters\n" +
        "                new_parameters = old_parameters\n" +
        "                ind = . %% para_num + 1\n" +
        "                new_parameters = para_generation(ind,old_parameters) \n" +
        "                \n" +
        "                # Pass or reject\n" +
        "                u = runif(1)\n" +
        "                if(u < exp(alpha(ind,new_parameters,old_parameters)) ){\n" +
        "                    tmpParameters = new_parameters\n" +
        "                }else{\n" +
        "                    tmpParameters = old_parameters\n" +
        "                }\n" +
        "                \n" +
        "                dat_parameters1[(.+1)%%save_num+1,] = tmpParameters[(para_num - 2):para_num]\n" +
        "                \n" +
        "            }\n" +
        "            dat_parameters = rbind(dat_parameters[-seq(save_num/2),],dat_parameters1)\n" +
        "            \n" +
        "        }\n" +
        "        \n" +
        "        seq_gamma = dat_parameters[,1]\n" +
        "        #plot(seq_gamma[sort(sample(seq(length(seq_gamma)),10000))])\n" +
        "       \n" +
        "        gamma = mean(seq_gamma)\n" +
        "        gamma_se = sd(seq_gamma)\n" +
        "        Pvalue = max(min(mean(seq_gamma < 0), mean(seq_gamma>0)) * 2,1/length(seq_gamma))\n" +
        "       \n" +
        "        notPassNum = 0\n" +
        "        for(i in seq(3)){\n" +
        "            \n" +
        "            if(i == 3){\n" +
        "                test = abs(geweke.diag(-log10(dat_parameters[,i] + minSigma2))$z)\n" +
        "            }else{\n" +
        "                test = abs(geweke.diag(dat_parameters[,i])$z)\n" +
        "            }\n" +
        "            \n" +
        "            if(is.na(test)){\n" +
        "                test = 0\n" +
        "            }\n" +
        "            \n" +
        "            if(test > 2){\n" +
        "                notPassNum = notPassNum + 1\n" +
        "                print(paste0(\"Warning: The chain does not converge (\",i,\":\",test,\").\"))\n" +
        "            }\n" +
        "        }\n" +
        "        \n" +
        "        test = abs(geweke.diag(seq_gamma)$z)\n" +
        "        if((notPassNum == 0) & (test < 1)){\n" +
        "            if(Pvalue > 0.1){\n" +
        "                break\n" +
        "            }else if(iter > 5){\n" +
        "                break\n" +
        "            }else{\n" +
        "                iter = iter + 1\n" +
        "            }\n" +
        "        }else{\n" +
        "            print(paste0(\"Warning: The chain does not converge (\",test,\").\"))\n" +
        "            iter = iter + 1\n" +
        "        }\n" +
        "        \n" +
        "        if(iter == 10){\n" +
        "            print(\"Can not converge\")\n" +
        "            # return(list(gamma = NA,\n" +
        "            #             se = NA,\n" +
        "            #             Pvalue=NA,\n" +
        "            #             dat_parameters=NA,\n" +
        "            #             Q = NA,\n" +
        "            #             heterogeneity = NA)\n" +
        "            # )\n" +
        "            break\n" +
        "        }\n" +
        "        \n" +
        "    }\n" +
        "    \n" +
        "    \n" +
        "    \n" +
        "    library(MendelianRandomization)\n" +
        "    Weights = beta_ex^2/beta_out_se^2#  pchisq((beta_ex/beta_ex_se) ^ 2,1,lower.tail = F) / p_thred # x_winnerSE^2 # \n" +
        "    T_obs = weighted.median(theta = (beta_out/beta_ex),weights = Weights)\n" +
        "   \n" +
        "    # postier \n" +
        "    total_N = 0\n" +
        "    \n" +
        "    for(i in 1:save_num){\n" +
        "        \n" +
        "        # sim posterior #####\n" +
        "        old_parameters = tmpParameters\n" +
        "        # generate new parameters\n" +
        "        new_parameters = old_parameters\n" +
        "        ind = (i - 1) %% para_num + 1\n" +
        "        new_parameters = para_generation(ind,old_parameters) \n" +
        "        \n" +
        "        # Pass or reject\n" +
        "        u = runif(1)\n" +
        "        if(u < exp(alpha(ind,new_parameters,old_parameters)) ){\n" +
        "            tmpParameters = new_parameters\n" +
        "        }else{\n" +
        "            tmpParameters = old_parameters\n" +
        "        }\n" +
        "        \n" +
        "        if(i %% (2 * length(beta_ex) + 3) != 0){\n" +
        "            next\n" +
        "        }\n" +
        "            \n" +
        "        parameters = tmpParameters\n" +
        "        x_winner = parameters[1:length(beta_ex)]\n" +
        "        w = parameters[(length(beta_ex) + 1) :( 2 * length(beta_ex))]\n" +
        "        gamma1 = parameters[1+2 * length(beta_ex)]\n" +
        "        theta = parameters[2+2 * length(beta_ex)]\n" +
        "        Sigma2 = parameters[3+2 * length(beta_ex)]\n" +
        "        \n" +
        "        mu = x_winner/beta_ex_se\n" +
        "        like1 = stats::dnorm((beta_out - gamma1 * x_winner - theta),\n" +
        "                             mean = 0,\n" +
        "                             sd = sqrt(beta_out_se^2 + Sigma2) \n" +
        "        ) * \n" +
        "            stats::dnorm(beta_ex - x_winner,0,beta_ex_se) / (stats::pnorm(-c + mu) + stats::pnorm(-c - mu))\n" +
        "        like2 = stats::dnorm((beta_out - gamma1 * x_winner*0 - theta),\n" +
        "                             mean = 0,\n" +
        "                             sd = sqrt(beta_out_se^2 + Sigma2)\n" +
        "        ) *\n" +
        "            stats::dnorm(beta_ex - 0, 0, beta_ex_se) / (stats::pnorm(-c + 0) + stats::pnorm(-c - 0))\n" +
        "        \n" +
        "        # w = like2/(like1 + like2)\n" +
        "        # N_out=length(beta_out)*w[1]\n" +
        "        # w=((length(beta_out) - N_out) * like2) / ((length(beta_out) - N_out) * like2 + N_out * like1)\n" +
        "        \n" +
        "        # sim beta_out ###################\n" +
        "        INDs = runif(length(beta_ex)) < 1 - w\n" +
        "        \n" +
        "        actualIVs = rnorm(length(beta_ex),gamma1 * x_winner + theta,sqrt(beta_out_se^2 + Sigma2))\n" +
        "        falseIVs = rnorm(length(beta_ex),theta,sqrt(beta_out_se^2 + Sigma2))\n" +
        "        \n" +
        "        simIVs = beta_out * 0\n" +
        "        simIVs[which(INDs)] = actualIVs[which(INDs)]\n" +
        "        simIVs[which(!INDs)] = falseIVs[which(!INDs)]\n" +
        "        \n" +
        "        # plot(sort(simIVs),sort(beta_out))\n" +
        "        # plot(simIVs,beta_out)\n" +
        "        # abline(a=0,b=1)\n" +
        "        \n" +
        "        # sim beta_ex #################\n" +
        "        library(truncnorm)\n" +
        "        \n" +
        "        # sim for actual beta with zero\n" +
        "        expectedBeta = beta_ex * 0\n" +
        "        expectedBeta[which(INDs)] =  x_winner[which(INDs)]\n" +
        "        \n" +
        "        \n" +
        "        left = rtruncnorm(length(beta_ex), a = -Inf, b = -c, mean = expectedBeta / beta_ex_se, sd = 1) * beta_ex_se\n" +
        "        right = rtruncnorm(length(beta_ex), a = c, b = Inf, mean = expectedBeta / beta_ex_se, sd = 1) * beta_ex_se\n" +
        "        \n" +
        "        p_left <- pnorm(-c, mean =  expectedBeta / beta_ex_se, sd = 1)  \n" +
        "        p_right <- 1 - pnorm(c , mean = expectedBeta / beta_ex_se, sd = 1)  \n" +
        "        total_p <- p_left + p_right\n" +
        "        isSimLeft = runif(length(beta_ex)) < p_left/total_p\n" +
        "        simBeta_ex = right\n" +
        "        simBeta_ex[isSimLeft] = left[isSimLeft]\n" +
        "        \n" +
        "        # plot(sort(simBeta_ex),sort(beta_ex)) # \u0123\ufffd\ufffd\ufffdbeta\ufffd\ufffd\ufffd\ufffd\u02b5\ufffd\ufffdbeta\u0427\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\u00e1\ufffd\n" +
        "        # plot(simBeta_ex,beta_ex)\n" +
        "        # plot(x_winner,beta_ex)\n" +
        "        # abline(a=0,b=1)\n" +
        "        # \n" +
        "        # plot(beta_ex,beta_out)\n" +
        "        # plot(simBeta_ex,simIVs)\n" +
        "        # abline(a = 0 ,b= 0.3)\n" +
        "        \n" +
        "        # Weights = simBeta_ex^2/beta_out_se^2\n" +
        "        T_statistics = weighted.median(theta = (simIVs/simBeta_ex),weights = Weights)\n" +
        "        \n" +
        "        if(T_obs > T_statistics){\n" +
        "            total_N = total_N + 1\n" +
        "        }\n" +
        "    }\n" +
        "    \n" +
        "    Q = total_N / (save_num%/%(2 * length(beta_ex) + 3))\n" +
        "    heterogeneity = min(Q,1-Q) * 2\n" +
        "    heterogeneity\n" +
        "    \n" +
        "    return(list(gamma = gamma,\n" +
        "                se = gamma_se,\n" +
        "                Pvalue=Pvalue,\n" +
        "                dat_parameters=dat_parameters,\n" +
        "                Q = Q,\n" +
        "                heterogeneity = heterogeneity\n" +
        "    )\n" +
        "    )\n" +
        "}\n");
}
