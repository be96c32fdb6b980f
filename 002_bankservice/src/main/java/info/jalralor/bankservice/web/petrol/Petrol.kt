/*
 * One fuel entry, stored in XML as name and price attributes rather than child elements.
 */
package info.jalralor.bankservice.web.petrol

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

class Petrol @JvmOverloads constructor(
  @field:JacksonXmlProperty(isAttribute = true)
  var name: String = "",
  @field:JacksonXmlProperty(isAttribute = true)
  var price: Double = 0.0
)
