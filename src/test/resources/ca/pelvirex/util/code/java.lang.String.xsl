<?xml version="1.0"?>
<!-- Inner template of class.xsl for a String: a field and its getter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template name="getParams"/>
  <xsl:template name="doField">  String s;
</xsl:template>
  <xsl:template name="doGetter">  public String getS() { return s; }
</xsl:template>
</xsl:stylesheet>
