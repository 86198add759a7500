package com.brivitor.earthquakewarning.db.entity

/**
 * One disaster report the user uploaded, cached in tb_record. pid is the local row key, id the
 * server's; type 0 is the safety survey, 1 house, 2 people, 3 traffic, any other the rest.
 */
class RecordEntity {
    var pid: Int = 0
    var id: Int = 0
    var type: Int = 0
    var uploadAt: String = ""
}
