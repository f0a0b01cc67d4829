package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.enums.OTAChipType
import com.gardato.arnavisensorconfigurator.enums.OTAImageType

/**
 * The sensor's answer to the image information command.
 * @param offset size of the running image, which is where image B starts
 * @param blockSize flash erase block size in bytes
 */
data class OTACurrentImageInfo(
    val chipType: OTAChipType,
    val imageType: OTAImageType,
    val offset: Int,
    val blockSize: Int
)
