<?xml version="1.0"?>
<!-- Smallest ClassGenerator template: a class with one field and one getter per inner class. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xslt/java" exclude-result-prefixes="java">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="package"/>
  <xsl:template name="getParams">
    <xsl:value-of select="java:addParam($generator, 'package', 'gen', 'Package of the class')"/>
  </xsl:template>
  <xsl:template name="doClass">package <xsl:value-of select="$package"/>;

public class <xsl:value-of select="java:getSimpleName(java:getForClass($generator))"/>Bean {
<call-template>doField</call-template><call-template>doGetter</call-template>}
</xsl:template>
</xsl:stylesheet>
