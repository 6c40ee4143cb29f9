/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve: the browser side of com.github.appreciated.apexcharts.ApexCharts.
 *
 * <apexcharts-standin> takes its chart options as JSON text in the property "options" and draws
 * them with the npm package apexcharts. Options named "formatter" arrive as JavaScript function
 * source and are turned into functions first.
 */
import ApexCharts from 'apexcharts';

function reviveFormatter(key, value) {
  if (key === 'formatter' && typeof value === 'string') {
    return new Function(`return (${value});`)();
  }
  return value;
}

class ApexChartsStandin extends HTMLElement {
  set options(json) {
    this._options = json;
    this._render();
  }

  get options() {
    return this._options;
  }

  connectedCallback() {
    // A value set before the element was defined sits on the instance and hides the setter.
    if (Object.prototype.hasOwnProperty.call(this, 'options')) {
      const json = this.options;
      delete this.options;
      this._options = json;
    }
    if (!this.style.display) {
      this.style.display = 'block';
    }
    this._render();
  }

  disconnectedCallback() {
    this._destroy();
  }

  _render() {
    if (!this.isConnected || !this._options) {
      return;
    }
    this._destroy();
    this._chart = new ApexCharts(this, JSON.parse(this._options, reviveFormatter));
    this._chart.render();
  }

  _destroy() {
    if (this._chart) {
      this._chart.destroy();
      this._chart = null;
    }
  }
}

customElements.define('apexcharts-standin', ApexChartsStandin);
