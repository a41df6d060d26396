/*
 * RxJava error consumer that swallows every throwable it receives, printing the stack trace only
 * while the static debug flag is true. One shared instance comes from the synchronized
 * getInstance.
 */
package tv.evnono.fiesta.rx;

import io.reactivex.functions.Consumer;

public class SchedulerProvider implements Consumer<Throwable> {

    public static boolean debug = false;
    public static SchedulerProvider instance = null;

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public synchronized static SchedulerProvider getInstance() {
        if (instance == null) {
            instance = new SchedulerProvider();
        }
        return instance;
    }

    /**
     * 设置调试模式
     *
     * @param debug true / false
     */
    public static void setDebug(boolean debug) {
        SchedulerProvider.debug = debug;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        // With debug false, the error is dropped without any output.
        if (debug) {
            throwable.printStackTrace();
        }
        return;
    }
}
