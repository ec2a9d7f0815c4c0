package com.v1.dovid.parsing.view

import com.v1.dovid.parsing.model.LinkVO
import com.v1.dovid.parsing.service.player.IPlayerServiceImpl

import io.reactivex.Observable

class XV {
    fun getXVData(videoId: String, videoName: String): Observable<String>{
        return IPlayerServiceImpl("https://www.xvideos.com/").getXVSource(videoId, videoName)
    }

    fun extractJson(htmlData: String): List<LinkVO> {
        // html5player 스크립트 호출 구간을 잘라 Low / High 영상 주소를 추출함
        val afterLow = htmlData.split("html5player.setVideoUrlLow('")[1]
        val splitAtHigh = afterLow.split("html5player.setVideoUrlHigh('")
        val splitAtHls = splitAtHigh[1].split("html5player.setVideoHLS('")



        val linkvoArray = ArrayList<LinkVO>()
        LinkVO().apply {
            type = "Low"
            // The text before setVideoUrlHigh, with "');" and the whitespace between the calls
            // removed.
            url = splitAtHigh[0].replace("');","").trim()
            linkvoArray.add(this)
        }
        LinkVO().apply {
            type = "High"
            // The High URL is the text between setVideoUrlHigh and setVideoHLS. The list always
            // holds Low and then High, in that order.
            url = splitAtHls[0].replace("');", "").trim()
            linkvoArray.add(this)
        }

        return linkvoArray


    }
}
