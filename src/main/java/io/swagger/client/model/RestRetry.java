/*
 * Holds retry instructions as a JSON-mapped bean: whether to retry, a delay in milliseconds, a
 * limit, the current attempt count and a URL. Each property has a fluent setter that returns this
 * for chaining, a plain setter and a getter, and Jackson maps each field by its @JsonProperty
 * name. The equals, hashCode and toString methods all cover the same five fields, so a new field
 * has to be added to each of them.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class RestRetry   {
  @JsonProperty("retry")
  private Boolean retry = false;

  @JsonProperty("retryAfterMillis")
  private Long retryAfterMillis = null;

  @JsonProperty("retryLimit")
  private Integer retryLimit = null;

  @JsonProperty("currentRetryCount")
  private Integer currentRetryCount = null;

  @JsonProperty("retryUrl")
  private String retryUrl = null;

  /**
   * The fluent form returns the same instance so calls chain, e.g. new
   * RestRetry().retry(true).retryLimit(3).
   */
  public RestRetry retry(Boolean retry) {
    this.retry = retry;
    return this;
  }

  @ApiModelProperty(example = "null", value = "")
  public Boolean getRetry() {
    return retry;
  }

  public void setRetry(Boolean retry) {
    this.retry = retry;
  }

  public RestRetry retryAfterMillis(Long retryAfterMillis) {
    this.retryAfterMillis = retryAfterMillis;
    return this;
  }

  @ApiModelProperty(example = "null", value = "")
  public Long getRetryAfterMillis() {
    return retryAfterMillis;
  }

  public void setRetryAfterMillis(Long retryAfterMillis) {
    this.retryAfterMillis = retryAfterMillis;
  }

  public RestRetry retryLimit(Integer retryLimit) {
    this.retryLimit = retryLimit;
    return this;
  }

  @ApiModelProperty(example = "null", value = "")
  public Integer getRetryLimit() {
    return retryLimit;
  }

  public void setRetryLimit(Integer retryLimit) {
    this.retryLimit = retryLimit;
  }

  public RestRetry currentRetryCount(Integer currentRetryCount) {
    this.currentRetryCount = currentRetryCount;
    return this;
  }

  @ApiModelProperty(example = "null", value = "")
  public Integer getCurrentRetryCount() {
    return currentRetryCount;
  }

  public void setCurrentRetryCount(Integer currentRetryCount) {
    this.currentRetryCount = currentRetryCount;
  }

  public RestRetry retryUrl(String retryUrl) {
    this.retryUrl = retryUrl;
    return this;
  }

  @ApiModelProperty(example = "null", value = "")
  public String getRetryUrl() {
    return retryUrl;
  }

  public void setRetryUrl(String retryUrl) {
    this.retryUrl = retryUrl;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain RestRetry, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    RestRetry restRetry = (RestRetry) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances compare equal.
    return Objects.equals(retry, restRetry.retry) &&
        Objects.equals(retryAfterMillis, restRetry.retryAfterMillis) &&
        Objects.equals(retryLimit, restRetry.retryLimit) &&
        Objects.equals(currentRetryCount, restRetry.currentRetryCount) &&
        Objects.equals(retryUrl, restRetry.retryUrl);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects always produce equal hash codes.
    return Objects.hash(retry, retryAfterMillis, retryLimit, currentRetryCount, retryUrl);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RestRetry {\n");
    
    sb.append("    retry: ").append(toIndentedString(retry)).append("\n");
    sb.append("    retryAfterMillis: ").append(toIndentedString(retryAfterMillis)).append("\n");
    sb.append("    retryLimit: ").append(toIndentedString(retryLimit)).append("\n");
    sb.append("    currentRetryCount: ").append(toIndentedString(currentRetryCount)).append("\n");
    sb.append("    retryUrl: ").append(toIndentedString(retryUrl)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text "null" instead of causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // For example, a nested value printing as "a\nb" becomes "a\n    b", so it lines up under its
    // field label.
    return o.toString().replace("\n", "\n    ");
  }
}
