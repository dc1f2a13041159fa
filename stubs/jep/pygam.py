# Stand-in for the pygam module (no registry here serves it), with the members the project calls
# (stat/TimeResolvedExpression): the terms s(i) (penalized cubic B-splines, P-spline), l(i) (linear)
# and f(i) (factor), joined with +, and LinearGAM(terms).fit(X, y) and .partial_dependence(term, X,
# width). The fit is a penalized least-squares with an intercept, each term's columns centred on the
# fitted data and a fixed smoothing weight lam per term (second differences for s, ridge for l and f);
# the interval of a term's partial dependence comes from the coefficient covariance
# sigma^2 (B'B + P)^-1, sigma^2 = RSS / (n - effective degrees of freedom).
import numpy as np
from scipy.interpolate import BSpline
from scipy.linalg import block_diag
from scipy.stats import norm


class Term:
    def __init__(self, feature, lam=0.6):
        self.feature = feature
        self.lam = lam

    def __add__(self, other):
        return TermList(self) + other


class SplineTerm(Term):
    def __init__(self, feature, n_splines=20, spline_order=3, lam=0.6):
        super().__init__(feature, lam)
        self.n_splines = n_splines
        self.order = spline_order

    def learn(self, x):
        low, high = np.min(x), np.max(x)
        step = (high - low) / (self.n_splines - self.order) if high > low else 1.0
        self.knots = low + step * np.arange(-self.order, self.n_splines + 1)

    def basis(self, x):
        x = np.clip(x, self.knots[self.order], self.knots[self.n_splines])
        return BSpline.design_matrix(x, self.knots, self.order).toarray()

    def penalty(self):
        difference = np.diff(np.eye(self.n_splines), 2, axis=0)
        return self.lam * difference.T @ difference


class LinearTerm(Term):
    def learn(self, x):
        pass

    def basis(self, x):
        return np.asarray(x, dtype=float).reshape(-1, 1)

    def penalty(self):
        return self.lam * np.eye(1)


class FactorTerm(Term):
    def learn(self, x):
        self.levels = np.unique(x)

    def basis(self, x):
        return (np.asarray(x).reshape(-1, 1) == self.levels.reshape(1, -1)).astype(float)

    def penalty(self):
        return self.lam * np.eye(len(self.levels))


class TermList:
    def __init__(self, *terms):
        self.terms = list(terms)

    def __add__(self, other):
        return TermList(*(self.terms + (other.terms if isinstance(other, TermList) else [other])))


def s(feature, n_splines=20, spline_order=3, lam=0.6):
    return SplineTerm(feature, n_splines, spline_order, lam)


def l(feature, lam=0.6):
    return LinearTerm(feature, lam)


def f(feature, lam=0.6):
    return FactorTerm(feature, lam)


class LinearGAM:
    def __init__(self, terms):
        self.terms = terms.terms if isinstance(terms, TermList) else [terms]

    def _term_basis(self, term, X):
        return term.basis(np.asarray(X)[:, term.feature]) - term.centre

    def fit(self, X, y):
        X = np.asarray(X, dtype=float)
        y = np.asarray(y, dtype=float)
        blocks, penalties = [np.ones((len(y), 1))], [np.zeros((1, 1))]
        for term in self.terms:
            term.learn(X[:, term.feature])
            basis = term.basis(X[:, term.feature])
            term.centre = basis.mean(axis=0)
            blocks.append(basis - term.centre)
            # a tiny ridge keeps the centred columns' constant direction solvable
            penalties.append(term.penalty() + 1e-8 * np.eye(blocks[-1].shape[1]))
        B = np.hstack(blocks)
        P = block_diag(*penalties)
        self.slices, start = [], 1
        for block in blocks[1:]:
            self.slices.append(slice(start, start + block.shape[1]))
            start += block.shape[1]
        inverse = np.linalg.pinv(B.T @ B + P)
        self.coef_ = inverse @ B.T @ y
        residuals = y - B @ self.coef_
        edof = np.trace(B @ inverse @ B.T)
        scale = residuals @ residuals / max(len(y) - edof, 1e-8)
        self.cov_ = scale * inverse
        return self

    def partial_dependence(self, term, X=None, width=None):
        columns = self.slices[term]
        basis = self._term_basis(self.terms[term], np.asarray(X, dtype=float))
        prediction = basis @ self.coef_[columns]
        if width is None:
            return prediction
        se = np.sqrt(np.einsum('ij,jk,ik->i', basis, self.cov_[columns, columns], basis))
        z = norm.ppf(0.5 + width / 2)
        return prediction, np.column_stack((prediction - z * se, prediction + z * se))
