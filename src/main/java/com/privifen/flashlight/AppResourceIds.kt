package com.privifen.flashlight

object AppResourceIds {
    object ViewIds {
        const val adView = R.id.adView
        const val needle = R.id.needle
        const val seekbarBrightness = R.id.seekbarBrightness
        const val ivBackHome = R.id.ivBackHome
        const val btnPower = R.id.btnPower
        const val seekbarHome = R.id.seekbarHome
        const val framePower = R.id.framePower
        const val frameRateStar = R.id.frameRateStar
        const val frameVolume = R.id.frameVolume
        const val btnVolume = R.id.btnVolume
        const val frameShare = R.id.frameShare
        const val frameBrightness = R.id.frameBrightness
        const val layoutHome = R.id.layoutHome
        const val layoutBrightness = R.id.layoutBrightness
    }
}
