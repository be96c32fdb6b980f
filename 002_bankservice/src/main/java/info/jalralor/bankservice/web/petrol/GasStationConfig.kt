/*
 * Root of the gas-station XML: a <petrols> element whose <petrol> children go straight into fuels.
 * Wrapping is off, so no extra list element is expected. The default constructor lets Jackson
 * create an empty instance.
 */
package info.jalralor.bankservice.web.petrol

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement

import java.util.ArrayList

@JacksonXmlRootElement(localName = "petrols")
class GasStationConfig @JvmOverloads constructor(
  @field:JacksonXmlProperty(localName = "petrol")
  @field:JacksonXmlElementWrapper(useWrapping = false)
  var fuels: ArrayList<Petrol> = ArrayList()
)
