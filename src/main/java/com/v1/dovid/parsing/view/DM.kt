/*
 * Fetches a Dailymotion embed page as text and pulls the quality table out of the player config
 * object embedded in its script, parsing that object with Moshi into DMVO.
 */
package com.v1.dovid.parsing.view

import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import com.v1.dovid.parsing.model.DMVO
import com.v1.dovid.parsing.model.Quality
import com.v1.dovid.parsing.service.player.IPlayerServiceImpl

import io.reactivex.Observable

class DM {
    fun getDMData(videoId: String): Observable<String>{
        return IPlayerServiceImpl("https://www.dailymotion.com/embed/").getDMSource(videoId)
    }

    fun extractJson(jsonData: String): Quality?{
        // Keeps the text between "var config =" and "window.playerV5"; a page without the first
        // marker makes [1] throw IndexOutOfBoundsException.
        var splTxt = jsonData.split("var config =")[1]
        splTxt = splTxt.split("window.playerV5")[0]

        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
        val jsonAdapter = moshi.adapter(DMVO::class.java)
        // Replacing "};" with "}" drops the statement's trailing semicolon so Moshi sees a bare
        // JSON object; a null model or missing metadata yields null.
        val dmvo = jsonAdapter.fromJson(splTxt.replace("};","}"))
        return dmvo?.metadata?.qualities
    }
}
