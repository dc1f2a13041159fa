/*
 * Shows a single console line that is redrawn at a fixed interval with the processed amount and
 * speed, plus the percentage and time left when a total is known. Worker threads report progress
 * through addProcessed, which is safe to call concurrently because the counter is an AtomicLong.
 * start() launches a daemon display thread that runs run(). setFinish() sets a volatile flag and
 * joins that thread, so it must follow start(); otherwise the join returns at once and nothing is
 * printed. The total-size text is formatted once, when run() begins.
 */
package edu.ixlaza.pmglab.easytools;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Description:
 * <pre>
 * Display a progress bar on the CLI that is refreshed at a fixed interval
 * </pre>
 *
 */
public class ProcessBar implements Runnable {
    /**
     * Prefix printed before the counters on every refreshed line and on the final summary line.
     */
    String header = "Current";
    // 超时时间 - 如果超过该时间进程大小没有变动就自动跳出
    long timeout = Long.MAX_VALUE;
    // 新进度出现的间隔
    long timeLag = 500;

    /**
     * A value of -1 selects the indeterminate mode in run(), which shows no percentage or time
     * left.
     */
    final AtomicLong total = new AtomicLong();
    final AtomicLong processed = new AtomicLong(0);
    volatile boolean finish = false;
    /**
     * Runs this object's run(); the constructor marks it as a daemon so it cannot keep the JVM
     * alive.
     */
    Thread thread = new Thread(this);

    // 默认终端展示信息
    Function<Long, String> numberFormatter = number -> {
        // Chooses the largest binary unit below the value, for example 1536 gives 1536 / 1024 =
        // "1.5 KB" and 1000 gives "1000 B".
        String format = "%.1f";
        if (number < 1024L) {
            return String.format("%d B", number);
        } else if (number < 1048576L) {
            return String.format(format + " KB", (float) number / 1024.0);
        } else if (number < 1073741824L) {
            return String.format(format + " MB", (float) number / 1024.0 / 1024.0);
        } else if (number < 1099511627776L) {
            return String.format(format + " GB", number / 1024.0 / 1024.0 / 1024.0);
        } else {
            return String.format(format + " TB", number / 1024.0 / 1024.0 / 1024.0 / 1024.0);
        }
    };
    /**
     * Same 1024-based thresholds applied to a per-second rate, for example 2048.0 gives "2.0 KB/s"
     * and 512.0 gives "512.0 B/s".
     */
    Function<Double, String> speedFormatter = speed -> {
        String format = "%.1f";
        if (speed < 1024.0) {
            return String.format(format + " B/s", speed);
        } else if (speed < 1048576.0) {
            return String.format(format + " KB/s", speed / 1024.0);
        } else if (speed < 1073741824.0) {
            return String.format(format + " MB/s", speed / 1024.0 / 1024.0);
        } else if (speed < 1099511627776.0) {
            return String.format(format + " GB/s", speed / 1024.0 / 1024.0 / 1024.0);
        } else {
            return String.format(format + " TB/s", speed / 1024.0 / 1024.0 / 1024.0 / 1024.0);
        }
    };

    public ProcessBar() {
        // -1 marks the total as unknown, so only the running amount and speed are shown.
        this(-1);
    }

    /**
     * 定义总大小
     *
     * @param totalSize 总大小
     */
    public ProcessBar(long totalSize) {
        this.total.set(totalSize);
        // As a daemon, the display thread is abandoned when the JVM exits, unless setFinish has
        // joined it first.
        thread.setDaemon(true);
    }

    /**
     * 设置前缀
     *
     * @param header 前缀
     * @return 不变的 ProcessBar
     */
    public ProcessBar setHeader(String header) {
        this.header = header;
        return this;
    }

    /**
     * 设置超时时间（如果总进度在超时时间后还是没有变化就强制退出）
     *
     * @param timeout 超时时间
     * @return 不变的 ProcessBar
     */
    public ProcessBar setTimeout(long timeout) {
        this.timeout = ValueUtils.valueOf(timeout, 1L, Long.MAX_VALUE);
        return this;
    }

    /**
     * 设置时间间隔（打印两次进度之间的延迟）
     *
     * @param timeLag 时间间隔
     * @return 不变的 ProcessBar
     */
    public ProcessBar setTimeLag(long timeLag) {
        this.timeLag = ValueUtils.valueOf(timeLag, 1L, Long.MAX_VALUE);
        return this;
    }

    /**
     * 增加新的 Process
     *
     * @param totalNum 新的 process
     * @return 不变的 ProcessBar
     */
    public ProcessBar addProcessed(long totalNum) {
        // Negative increments are clamped to 0, so the processed count never decreases.
        this.processed.addAndGet(Math.max(totalNum, 0));
        return this;
    }

    /**
     * 开始显示 bar
     *
     * @return 不变的 ProcessBar
     */
    public ProcessBar start() {
        this.thread.start();
        return this;
    }

    /**
     * 目前已经处理的大小
     *
     * @return 已经处理的大小
     */
    public long getProcessed() {
        return processed.get();
    }

    /**
     * 设置为数据传输已经完成（进度为终点），并等待显示线程结束
     *
     * @return ProcessBar
     */
    public ProcessBar setFinish() {
        // The display loop checks this volatile flag once per interval, so the join below can wait
        // up to one timeLag before the summary is printed.
        this.finish = true;
        try {
            this.thread.join();
            return this;
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked; the display thread is not stopped.
            throw new RuntimeException(e);
        }
    }

    public ProcessBar setNumberFormatter(Function<Long, String> numberFormatter) {
        this.numberFormatter = numberFormatter;
        return this;
    }

    public ProcessBar setSpeedFormatter(Function<Double, String> speedFormatter) {
        this.speedFormatter = speedFormatter;
        return this;
    }

    public ProcessBar setUnit(String unit) {
        // Both formatters are replaced; the speed is shown with no decimals, for example 12.6 with
        // unit "reads" gives "13 reads/s".
        this.numberFormatter = number -> ValueUtils.Value2Text.long2string(number) + " " + unit;
        this.speedFormatter = speed -> String.format("%.0f " + unit + "/s", speed);
        return this;
    }

    @Override
    public void run() {
        try {
            long lastSize = 0;
            int noChangeTime = 0;
            // Start time used for the average speed on the final summary line.
            long startTime = System.currentTimeMillis();
            // Flips on each redraw so that the spinner alternates between "|" and "/".
            boolean sepType = false;

            // Holds a run of spaces at least as long as the longest line printed so far, plus 2
            // for the spinner; it is printed after "\r" to blank the old line.
            StringBuilder builder = new StringBuilder();
            long currentProcessLength;
            // Indeterminate mode: the loop runs until setFinish or the timeout, and the summary
            // reports 100 %.
            if (this.total.get() == -1) {
                while (!this.finish) {
                    sepType = !sepType;
                    currentProcessLength = processed.get();
                    // convert to second
                    double speed = (currentProcessLength - lastSize) / (timeLag / 1000.0D);
                    String format = String.format(header + ": %s; Speed: %s", formatNum(currentProcessLength), formatSpeed(speed));
                    System.out.print("\r");
                    if (sepType) {
                        System.out.print("| ");
                    } else {
                        System.out.print("/ ");
                    }
                    System.out.print(format);
                    Thread.sleep(timeLag);
                    lastSize = currentProcessLength;

                    // Zero-speed time accumulates across consecutive idle redraws and resets on
                    // any progress; reaching timeout ends the loop.
                    if (speed == 0.0D) {
                        noChangeTime = (int) (noChangeTime + timeLag);
                    } else {
                        noChangeTime = 0;
                    }

                    if (noChangeTime >= timeout) {
                        break;
                    }
                    System.out.print("\r");

                    // The padding only grows, so a shorter line still gets fully overwritten.
                    for (int i = builder.length(); i < format.length() + 2; i++) {
                        builder.append(" ");
                    }
                    System.out.print(builder);
                }

                System.out.print("\r");
                System.out.print(builder);
                System.out.print("\r");
                long finalTime = System.currentTimeMillis() - startTime;
                // Elapsed time loses one interval when it is longer than one, for example 3200 ms
                // with a 500 ms lag gives 2700 ms.
                if (finalTime > timeLag) {
                    finalTime -= timeLag;
                }
                // With no known total, the processed amount fills both sides of the ratio.
                String format = String.format("> " + header + ": %s / %s (100 %%); Speed: %s",
                        formatNum(processed.get()), formatNum(processed.get()), formatSpeed(processed.get() / (finalTime / 1000.)));

                System.out.println(format);
                return;
            }

            // Formatted only once, so formatter changes made after start() do not affect this
            // text.
            String formatTotalSize = formatNum(total.get());

            while (true) {
                // The loop also ends without setFinish as soon as processed reaches the total.
                if (processed.get() < this.total.get() && !this.finish) {
                    sepType = !sepType;
                    currentProcessLength = processed.get();
                    double speed = (currentProcessLength - lastSize) / (this.timeLag / 1000.0D);
                    double surplusSize = this.total.get() - currentProcessLength;
                    // Remaining amount divided by the current speed, for example 600 left at 200
                    // per second gives "3.0"; a zero speed gives "-".
                    String surplusTime = speed == 0.0D ? "-" : String.format("%.1f", surplusSize / speed);
                    // For example, 250 of 1000 gives "25.0".
                    String downloadRare = String.format("%.1f", (double) currentProcessLength / this.total.get() * 100.0D);
                    String format = String.format(header + ": %s / %s (%s %%); Speed: %s; Time Left: %s s", formatNum(currentProcessLength), formatTotalSize, downloadRare, formatSpeed(speed), surplusTime);
                    System.out.print("\r");

                    if (sepType) {
                        System.out.print("| ");
                    } else {
                        System.out.print("/ ");
                    }

                    System.out.print(format);
                    Thread.sleep(this.timeLag);
                    lastSize = currentProcessLength;
                    if (speed == 0.0D) {
                        noChangeTime = (int) (noChangeTime + this.timeLag);
                    } else {
                        noChangeTime = 0;
                    }

                    if (noChangeTime >= this.timeout) {
                        break;
                    }

                    System.out.print("\r");
                    for (int i = builder.length(); i < format.length() + 2; i++) {
                        builder.append(" ");
                    }
                    System.out.print(builder);
                    continue;
                }

                break;
            }

            System.out.print("\r");
            System.out.print(builder);
            System.out.print("\r");
            long finalTime = System.currentTimeMillis() - startTime;
            if (finalTime > this.timeLag) {
                finalTime -= this.timeLag;
            }

            // Uses the real ratio, which can be below 100 % if the loop ended through setFinish or
            // the timeout.
            String format = String.format("> " + header + ": %s / %s (%.1f %%); Speed: %s",
                    formatNum(processed.get()), formatTotalSize, (double) processed.get() / total.get() * 100,
                    formatSpeed(processed.get() / (finalTime / 1000.0)));
            System.out.println(format);
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 格式化大小数据
     *
     * @param num 大小
     * @return 带单位的字符串大小
     */
    public String formatNum(long num) {
        // Delegates to whichever formatter is current, so setUnit or setNumberFormatter changes
        // this output.
        return this.numberFormatter.apply(num);
    }

    /**
     * 格式化速度数据
     *
     * @param speed 速度
     * @return 带/s 的带单位的字符串大小
     */
    public String formatSpeed(double speed) {
        return this.speedFormatter.apply(speed);
    }
}
