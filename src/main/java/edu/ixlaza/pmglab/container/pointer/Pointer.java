/*
 * Tracks a movable position over the indexes 0 to END, inside a window [lower, upper) that limit
 * narrows and clearLimit resets to [0, END). Except in clone, every read or change of the position
 * and window is made while holding the object's own monitor. seek and limit pull the position to
 * the nearest bound when it would fall outside the window. part splits the unconsumed rest of the
 * window into new pointers, each covering a disjoint slice that can be consumed on its own.
 */
package edu.ixlaza.pmglab.container.pointer;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.ValueUtils;

/**
 * 移动指针{@link Pointer}
 * <p>&emsp;&emsp;{@link Pointer}类没有继承任何接口, 作为移动指针, 此类可以设置或获取索引的位置, 使用{@link Pointer#tell()}读取索引
 * 的位置, 使用{@link Pointer#seek(long)}设置索引的位置
 * <p>&emsp;&emsp;{@link Pointer}类同样用于返回数据索引, 使用{@link Pointer#next()}方法将索引向前移动一位,
 * 使用{@link Pointer#hasNext()}判断是否存在下一个索引
 * <p>&emsp;&emsp;{@link Pointer}类可以使用{@link Pointer#clearLimit()}清除上下边界
 * <p>&emsp;&emsp;{@link Pointer}使用{@link Pointer#clone()}复制
 */
public final class Pointer implements Cloneable {
    /**
     * Total length, fixed at construction and never below 0. clearLimit restores the upper bound
     * to it, and part gives it to every sub-pointer.
     */
    private final long END;
    /**
     * RANGE[0] is the inclusive lower bound and RANGE[1] the exclusive upper bound. The array
     * reference is final, but its two slots change under the monitor.
     */
    private final long[] RANGE;
    /**
     * The methods keep this within RANGE[0]..RANGE[1]. Being equal to RANGE[1] means nothing is
     * left.
     */
    private volatile long current = 0L;

    /**
     * 初始化指针
     *
     * @param end 结果集的数量, 最小为0, 即最大可用索引为length - 1
     */
    public Pointer(long end) {
        // A negative length is raised to 0, which gives an empty window where hasNext is false
        // from the start.
        this.END = Math.max(0, end);
        this.RANGE = new long[]{0, this.END};
    }

    /**
     * 获取指针当前位置
     *
     * @return 以{@code long}的形式获得指针位置
     */
    public long tell() {
        synchronized (this) {
            return current;
        }
    }

    /**
     * 开启迭代模式, 将位置索引向前移动一位
     *
     * @return 返回自己
     */
    public Pointer next() {
        synchronized (this) {
            // The position stops at the upper bound, so further calls leave it there.
            if (this.current < this.RANGE[1]) {
                this.current += 1;
            }
        }
        return this;
    }

    /**
     * 判断指针是否存在下个索引
     *
     * @return 若存在下个索引, 则返回{@code true}, 否则, 返回{@code false}
     */
    public boolean hasNext() {
        synchronized (this) {
            return this.current < this.RANGE[1];
        }
    }

    /**
     * 获取当前剩余的索引数量
     *
     * @return 以{@code long}的形式获得剩余索引
     */
    public long remaining() {
        synchronized (this) {
            return this.RANGE[1] - this.current;
        }
    }

    /**
     * 设置指针位置
     *
     * @param pointer 以非负整型的形式指定指针位置
     * @return 返回自己
     */
    public Pointer seek(long pointer) {
        synchronized (this) {
            // Values outside the window go to the nearest bound. With window [2, 8), seek(10)
            // leaves the position at 8 and seek(-1) at 2.
            if (pointer < this.RANGE[0]) {
                this.current = this.RANGE[0];
            } else if (pointer > this.RANGE[1]) {
                this.current = this.RANGE[1];
            } else {
                this.current = pointer;
            }
        }
        return this;
    }

    /**
     * 获取区间
     *
     * @return 返回区间对象
     */
    public LongInterval available() {
        synchronized (this) {
            return new LongInterval(this.RANGE[0], this.RANGE[1]);
        }
    }

    /**
     * 将同一个指针拆分成多个的限制指针子指针
     *
     * @param nParts 拆分的份数, 若小于1则拆分成1份
     * @return 以{@link List<Pointer>}形式返回拆分的各部分移动指针
     */
    public List<Pointer> part(int nParts) {
        synchronized (this) {
            // Only the part not yet passed is split, so the slices start at current, not at the
            // lower bound.
            long total = this.RANGE[1] - this.current;

            if (total <= 0) {
                return List.EMPTY();
            }
            long start = this.current;

            // There is at least one part and never more parts than remaining indexes, so no slice
            // is empty.
            nParts = Math.max(1, nParts);
            if (nParts > total) {
                nParts = (int) total;
            }

            List<Pointer> pointers = new List<>(nParts);
            // The first total % nParts slices get one extra index. With 10 remaining split 3 ways
            // this gives [0,4), [4,7) and [7,10).
            long averageSize = total / nParts;
            long yu = total % nParts;
            long end = start + averageSize;
            for (int i = 0; i < nParts; i++) {
                if (i < yu) {
                    end += 1;
                }

                // Each sub-pointer gets its own window, and limit moves its position to the slice
                // start. This pointer's own position is not moved.
                pointers.add(new Pointer(this.END).limit(start, end));
                start = end;
                end = start + averageSize;
            }
            return pointers;
        }
    }

    /**
     * 清除指针的上下边界限制
     *
     * @return 返回自己
     */
    public Pointer clearLimit() {
        synchronized (this) {
            this.RANGE[0] = 0;
            this.RANGE[1] = this.END;
        }
        return this;
    }

    /**
     * 设置指针的上下边界限制
     *
     * @param start 从{@code start}开始 (包含{@code start})
     * @param end   到{@code end}结束 (不包含{@code end})
     * @return 返回自己
     */
    public Pointer limit(long start, long end) {
        synchronized (this) {
            // start is passed through ValueUtils.valueOf with 0 and END. end is then passed with
            // the adjusted start and END, before both are stored.
            start = ValueUtils.valueOf(start, 0, this.END);
            end = ValueUtils.valueOf(end, start, this.END);

            this.RANGE[0] = start;
            this.RANGE[1] = end;

            // Once the window changes, the position is pulled inside it, as seek would do.
            if (this.current < start) {
                this.current = start;
            } else if (this.current > end) {
                this.current = end;
            }
        }
        return this;
    }

    /**
     * 限制指针范围
     *
     * @param range 范围
     * @return 返回自己
     */
    public Pointer limit(LongInterval range) {
        synchronized (this) {
            // A null range collapses the window to [0, 0) and resets the position, so nothing is
            // left to iterate.
            if (range == null) {
                this.RANGE[0] = 0;
                this.RANGE[1] = 0;
                this.current = 0;
            } else {
                long start = ValueUtils.valueOf(range.start(), 0, this.END);
                long end = ValueUtils.valueOf(range.end(), start, this.END);

                this.RANGE[0] = start;
                this.RANGE[1] = end;

                if (this.current < start) {
                    this.current = start;
                } else if (this.current > end) {
                    this.current = end;
                }
            }
        }
        return this;
    }

    /**
     * 检查指针是否已经受限
     *
     * @return 若已经受到限制, 则返回true, 否则返回false
     */
    public boolean isLimited() {
        synchronized (this) {
            // A window equal to [0, END) counts as unlimited, even if limit set it.
            return this.RANGE[0] != 0 || this.RANGE[1] != this.END;
        }
    }

    /**
     * 复制指针对象
     *
     * @return 返回一个新指针对象, 新对象不改变旧对象的 (上、下、当前) 的值
     */
    @Override
    public Pointer clone() {
        // seek runs after limit, so the copied position is checked against the copied window. The
        // copy has its own RANGE array, so later limits on either pointer leave the other alone.
        return new Pointer(this.END).limit(this.RANGE[0], this.RANGE[1]).seek(this.current);
    }
}
