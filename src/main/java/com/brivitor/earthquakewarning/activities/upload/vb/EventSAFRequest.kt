/*
 * Carries no data; posting an instance on RxBus requests the album picker.
 */
package com.brivitor.earthquakewarning.activities.upload.vb

class EventSAFRequest
