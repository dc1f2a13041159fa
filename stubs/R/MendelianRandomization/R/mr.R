# Stand-in for the R package MendelianRandomization (no registry here serves it): only the
# functions that kggsum calls (DivwMR, ICMRSource), written for it.

setClass("MRInput", representation(betaX = "numeric", betaXse = "numeric", betaY = "numeric", betaYse = "numeric"))
setClass("DIVW", representation(Estimate = "numeric", StdError = "numeric", CILower = "numeric",
                                CIUpper = "numeric", Pvalue = "numeric"))

mr_input <- function(bx, bxse, by, byse) {
    new("MRInput", betaX = bx, betaXse = bxse, betaY = by, betaYse = byse)
}

# Debiased inverse-variance weighted estimate: sum(bx * by / byse^2) / sum((bx^2 - bxse^2) / byse^2),
# whose denominator removes the bias that the noise of bx adds to sum(bx^2 / byse^2). Its SE is
# that of the ratio, from each instrument's variance of bx * (by - estimate * bx).
mr_divw <- function(object, alpha = 0.05) {
    bx <- object@betaX
    by <- object@betaY
    sx <- object@betaXse
    sy <- object@betaYse
    w <- 1 / sy^2
    denominator <- sum((bx^2 - sx^2) * w)
    estimate <- sum(bx * by * w) / denominator
    se <- sqrt(sum(w^2 * (bx^2 * sy^2 + estimate^2 * sx^2 * (bx^2 + sx^2)))) / denominator
    z <- qnorm(1 - alpha / 2)
    new("DIVW", Estimate = estimate, StdError = se, CILower = estimate - z * se, CIUpper = estimate + z * se,
        Pvalue = 2 * pnorm(-abs(estimate / se)))
}

# Median of theta with the given weights: sorted by theta, it interpolates between the two values
# whose cumulative weight, taken at the middle of their own weight, straddles one half.
weighted.median <- function(theta, weights) {
    o <- order(theta)
    theta <- theta[o]
    weights <- weights[o] / sum(weights)
    middle <- cumsum(weights) - weights / 2
    if (!any(middle < 0.5)) return(theta[1])
    below <- max(which(middle < 0.5))
    if (below == length(theta)) return(theta[below])
    theta[below] + (theta[below + 1] - theta[below]) * (0.5 - middle[below]) / (middle[below + 1] - middle[below])
}
