package download

import Ja.B_2
import Ja.D_2
import Ja.l_2
import Ma.a_2
import Oa.c_2
import ob.b_2
import java.util.concurrent.TimeUnit

/**
 * RXjava+RxAndroid
 */
object RxHelper {

    /**
     * timer and delay build the same chain, so a change to one does not reach the other.
     */
    fun timer(delayMillis: Long, success: (Long) -> Unit): c_2 {
        return l_2.w7(delayMillis, TimeUnit.MILLISECONDS)
            .n6(b_2.d())
            .n4(a_2.c())
            .i6({ success(it) }, { it?.printStackTrace() })
    }


    fun <T> request(callback: (D_2<T>) -> Unit): c_2 {
        // The result is ignored and failures are only printed.
        return requestWithFail(callback, {}, { it?.printStackTrace() })
    }


    /**
     * success takes T?, so the handler must accept null.
     */
    fun <T> requestWithSuccess(callback: (D_2<T>) -> Unit, success: (T?) -> Unit
    ): c_2 {
        return requestWithFail(callback, success, { it?.printStackTrace() })
    }


    /**
     * 请求数据
     */
    fun <T> requestWithFail(callback: (D_2<T>) -> Unit,
                            success: (T?) -> Unit,
                            fail: (Throwable?) -> Unit): c_2 {
        return B_2.s1<T> { callback(it) }
            .K5(b_2.d())
            .c4(a_2.c())
            .G5({ success(it) }, { fail(it) })
    }


    fun interval(
        start: Long, count: Long,
        delayTime: Long, intervalTime: Long,
        success: (Long) -> Unit): c_2 {
        // All four numbers are handed to t3 in this order; both times are milliseconds.
        return l_2.t3(start, count, delayTime, intervalTime, TimeUnit.MILLISECONDS)
            .n6(b_2.d())
            .n4(a_2.c())
            .i6({ success(it) }, { it?.printStackTrace() })
    }

    fun delay(delayMillis: Long, success: (Long) -> Unit): c_2 {
        return l_2.w7(delayMillis, TimeUnit.MILLISECONDS)
            .n6(b_2.d())
            .n4(a_2.c())
            .i6({ success(it) }, { it?.printStackTrace() })
    }


    fun delayWithError(
        delayMillis: Long,
        exc: (Long) -> Unit,
        success: (Long) -> Unit
    ): c_2 {
        return l_2.w7(delayMillis, TimeUnit.MILLISECONDS)
            .f2 { exc(it) }
            .n6(b_2.d())
            .n4(a_2.c())
            .i6({ success(it) }, { it?.printStackTrace() })
    }

}
