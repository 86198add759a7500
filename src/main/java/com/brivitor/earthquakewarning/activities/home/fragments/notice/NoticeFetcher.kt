/*
 * Turns the largest stored notice ID into the API's notice request, as an RxJava Function that
 * NoticeFragment plugs into flatMap. It logs the ID before delegating to the shared HttpClient.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.notice

import com.brivitor.earthquakewarning.db.entity.NoticeEntity
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Logger

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object NoticeFetcher : Function<Int, Observable<Response<List<NoticeEntity>>>> {

    override fun apply(maxId: Int): Observable<Response<List<NoticeEntity>>> {
        Logger.d("最大公告ID：$maxId")
        return HttpClient.getInstance().api().getNotice(maxId)
    }
}
