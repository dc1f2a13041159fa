# Phenotype prediction script of the predict mode, run section by section through jep by
# kgga/command/task/TrainLEAPModelTask1 (sections start at the lines "#>>>name").
# Written for this project from the task's calls: per fold and draw a plain logistic model in
# torch on the sampled variants (and covariates), variants drawn by their association scores.
# CPU only.
#>>>import
import numpy as np
import pandas as pd
import torch

K = java_K
n = java_n
device = torch.device('cpu')
torch.set_num_threads(threads)
torch.manual_seed(seed)
rng = np.random.default_rng(abs(seed))

#>>>function
def to_bytes(array):
    return np.ascontiguousarray(array).tobytes()


def decode_genotypes(array):
    # DirectNumpyGenotypeArray: rows, cols (big-endian int32), then 32 two-bit codes per big-endian
    # long, lowest bits first; 3 is a missing genotype and becomes NaN
    buffer = to_bytes(array)
    rows, cols = np.frombuffer(buffer, dtype='>i4', count=2)
    size = int(rows) * int(cols)
    words = np.frombuffer(buffer, dtype='>u8', count=(size + 31) // 32, offset=8).astype(np.uint64)
    codes = (words[:, None] >> (np.arange(32, dtype=np.uint64) * np.uint64(2))) & np.uint64(3)
    codes = codes.reshape(-1)[:size].reshape(int(rows), int(cols)).astype(np.float64)
    codes[codes == 3] = np.nan
    return codes


def decode_labels(array):
    # DirectNumpyBinaryArray: size (big-endian int32), 4 zero bytes, then 64 one-bit labels per
    # big-endian long, lowest bit first
    buffer = to_bytes(array)
    size = int(np.frombuffer(buffer, dtype='>i4', count=1)[0])
    words = np.frombuffer(buffer, dtype='>u8', count=(size + 63) // 64, offset=8).astype(np.uint64)
    bits = (words[:, None] >> np.arange(64, dtype=np.uint64)) & np.uint64(1)
    return bits.reshape(-1)[:size].astype(np.float64)


def design(genotypes, covars):
    # samples in rows: the variant columns first, then the covariates
    parts = [] if genotypes is None else [genotypes]
    if covars is not None:
        parts.append(np.asarray(covars, dtype=np.float64).T)
    return np.hstack(parts)


def balanced_downsample_indices(labels):
    labels = np.asarray(labels)
    classes, counts = np.unique(labels, return_counts=True)
    chosen = [rng.choice(np.flatnonzero(labels == c), counts.min(), replace=False) for c in classes]
    return sorted(int(i) for i in np.concatenate(chosen))


def stratified_folds(labels, positions, K):
    # [K][2][]: training and validation positions into labels, each class dealt round the folds
    validate = [[] for _ in range(K)]
    for c in np.unique(labels[positions]):
        members = rng.permutation(positions[labels[positions] == c])
        for i, position in enumerate(members):
            validate[i % K].append(int(position))
    return [[sorted(int(p) for p in positions if int(p) not in held), sorted(held)] for held in map(set, validate)]


def sample_indices(probabilities_list, K, n, select_size):
    # [K][n][select_size] variant indexes drawn from each fold's probabilities
    result = []
    for k in range(K):
        p = np.asarray(probabilities_list[k], dtype=np.float64)
        p = p / p.sum()
        replace = select_size > int((p > 0).sum())
        result.append([sorted(int(i) for i in rng.choice(len(p), select_size, replace=replace, p=p))
                       for _ in range(n)])
    return result


def fit_logistic(X, y, steps=100, l2=1e-2):
    # missing values take the column mean; columns are standardized, so weights compare
    missing = np.isnan(X)
    mean = np.where(missing, 0, X).sum(0) / np.maximum((~missing).sum(0), 1)
    filled = np.where(missing, mean, X)
    std = filled.std(0)
    std[std == 0] = 1
    x = torch.tensor((filled - mean) / std, dtype=torch.float32, device=device)
    target = torch.tensor(y, dtype=torch.float32, device=device)
    linear = torch.nn.Linear(x.shape[1], 1).to(device)
    optimizer = torch.optim.LBFGS(linear.parameters(), max_iter=steps, line_search_fn='strong_wolfe')

    def closure():
        optimizer.zero_grad()
        loss = torch.nn.functional.binary_cross_entropy_with_logits(linear(x).squeeze(1), target)
        loss = loss + l2 * (linear.weight ** 2).sum()
        loss.backward()
        return loss

    optimizer.step(closure)
    return {'weight': linear.weight.detach().reshape(-1).cpu(), 'bias': linear.bias.detach().reshape(()).cpu(),
            'mean': torch.tensor(mean), 'std': torch.tensor(std)}


def predict_proba(model, X):
    mean, std = model['mean'].numpy(), model['std'].numpy()
    x = (np.where(np.isnan(X), mean, X) - mean) / std
    return torch.sigmoid(torch.tensor(x, dtype=torch.float32) @ model['weight'] + model['bias']).numpy()


def auc_roc(y, score):
    y = np.asarray(y) == 1
    cases, controls = int(y.sum()), int((~y).sum())
    if cases == 0 or controls == 0:
        return 0.5
    ranks = pd.Series(score).rank().to_numpy()
    return float((ranks[y].sum() - cases * (cases + 1) / 2) / (cases * controls))


def auc_pr(y, score):
    # average precision: the precision at each case, cases ranked by descending score
    y = np.asarray(y)[np.argsort(-np.asarray(score), kind='stable')]
    precision = np.cumsum(y) / np.arange(1, len(y) + 1)
    return float((precision * y).sum() / max(y.sum(), 1))

#>>>sample
labels = np.asarray(labels, dtype=np.float64)
positions = np.asarray(balanced_downsample_indices(labels) if down_sample else range(len(labels)))
folds = stratified_folds(labels, positions, K)
probabilities_list = []
params_group = [
    {
        'beta': torch.nn.Parameter(torch.nn.init.constant_(torch.empty(1), 1)),
        'gamma': torch.nn.Parameter(torch.nn.init.uniform_(torch.empty(1), 0, 1)),
    }
    for _ in range(K)
]
best_models_auc_roc = [0 for _ in range(K)]
models_save_list = [0 for _ in range(K)]
X_train_all = [0 for _ in range(K)]
y_train_all = [0 for _ in range(K)]
change_index = []
train_df = pd.DataFrame(columns=['epoch', 'fold', 'auc_roc', 'auc_pr'])
test_df = pd.DataFrame(columns=['epoch', 'auc_roc', 'auc_pr'])
global_models_save_list, global_x_train_all, global_y_train_all = models_save_list, X_train_all, y_train_all
global_train_metrics_df, global_test_metrics_df = train_df, test_df

#>>>select
# fold java_k: score = -log10 of the fold's p values (with the summary p where given, times the
# function score); a variant is drawn with a weight of exp(beta * score) + gamma
score = -np.log10(np.clip(np.asarray(java_p_values, dtype=np.float64), 1e-300, 1))
summary = np.asarray(java_summary_pvalues, dtype=np.float64)
score = np.where(summary != -999, (score + summary) / 2, score)
if java_function_score_type == 'cadd':
    score = score * cadd_score.cpu().numpy()
with torch.no_grad():
    weights = torch.exp(params_group[java_k]['beta'].double() * torch.tensor(score)) + params_group[java_k]['gamma'].double().clamp(min=0)
probabilities_list.append((weights / weights.sum()).numpy())

#>>>train
# one model per fold and draw; a fold keeps this epoch's models when their mean validation
# AUC-ROC beats its best so far, and is then listed in change_index
change_index = []
for k in range(K):
    y_train, y_validate = decode_labels(java_y_train[k]), decode_labels(java_y_validate[k])
    models, xs, rocs, prs = [], [], [], []
    for j in range(n):
        X_train = design(None if ignoreGty else decode_genotypes(java_X_train[k][j]), java_train_covars[k] if needCovar else None)
        X_validate = design(None if ignoreGty else decode_genotypes(java_X_validate[k][j]), java_validate_covars[k] if needCovar else None)
        model = fit_logistic(X_train, y_train)
        score = predict_proba(model, X_validate)
        models.append(model)
        xs.append(X_train)
        rocs.append(auc_roc(y_validate, score))
        prs.append(auc_pr(y_validate, score))
    train_df.loc[len(train_df)] = [java_current_i, k, float(np.mean(rocs)), float(np.mean(prs))]
    if isinstance(models_save_list[k], int) or np.mean(rocs) > best_models_auc_roc[k]:
        best_models_auc_roc[k] = float(np.mean(rocs))
        models_save_list[k] = models
        X_train_all[k] = xs
        y_train_all[k] = y_train
        change_index.append(k)

#>>>test
# the test set scored by the mean probability of all K * n saved models
y_test = decode_labels(java_y_test)
scores = [predict_proba(models_save_list[k][j],
                        design(None if ignoreGty else decode_genotypes(java_X_test[k][j]), java_test_covars if needCovar else None))
          for k in range(K) for j in range(n)]
test_df.loc[len(test_df)] = [java_current_i, auc_roc(y_test, np.mean(scores, 0)), auc_pr(y_test, np.mean(scores, 0))]

#>>>predict
# [K * n][samples]: the probability of each saved model for each predicting sample
y_predict_all = [[float(p) for p in predict_proba(global_models_save_list[k][j],
                                                  design(None if ignoreGty else decode_genotypes(java_X_predict[k][j]), java_predict_covars if needCovar else None))]
                 for k in range(K) for j in range(n)]

#>>>save
global_train_metrics_df.to_csv(java_train_save_path, sep='\t', index=False)
global_test_metrics_df.to_csv(java_test_save_path, sep='\t', index=False)
torch.save(global_models_save_list, java_model_save_path)

#>>>get_importance
# Gain: mean |standardized weight| of a feature over the saved models that use it; Count: how
# many use it; P (permutation > 0): share of models refitted on permuted labels whose |weight|
# reaches the observed one
gains, usages, exceeded, trials = {}, {}, {}, {}
for k in range(K):
    for j in range(n):
        weight = global_models_save_list[k][j]['weight'].abs().numpy()
        if permutation > 0:
            null = np.array([fit_logistic(global_x_train_all[k][j], rng.permutation(global_y_train_all[k]))['weight'].abs().numpy()
                             for _ in range(permutation)])
            reached = (null >= weight).sum(0)
        for i, name in enumerate(java_all_snp_list[k][j]):
            gains[name] = gains.get(name, 0.0) + float(weight[i])
            usages[name] = usages.get(name, 0) + 1
            if permutation > 0:
                exceeded[name] = exceeded.get(name, 0) + int(reached[i])
                trials[name] = trials.get(name, 0) + permutation
export_gains = {name: gains[name] / usages[name] for name in gains}
export_usages = dict(usages)
export_p = {name: (1 + exceeded[name]) / (1 + trials[name]) for name in trials}
importance = pd.DataFrame({'feature': list(export_gains), 'gain': list(export_gains.values()),
                           'count': [export_usages[name] for name in export_gains]})
if permutation > 0:
    importance['p'] = [export_p[name] for name in export_gains]
importance.sort_values('gain', ascending=False).to_csv(java_variant_save_path, sep='\t', index=False)
