package com.brivitor.earthquakewarning.db.entity

/**
 * An announcement from the server, cached in tb_notice. pid is the local row key, id the
 * server's.
 */
class NoticeEntity {
    var pid: Int = 0
    var id: Int = 0
    var title: String = ""
    var body: String = ""
    var publishAt: String = ""
}
