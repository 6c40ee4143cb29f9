/*
 * Browser side of ClockPicker (core.ui.components.clockpicker): the element <tallenex-clockpicker>.
 *
 * A vaadin-time-picker takes typed times; the clock dial of the npm package "clockpicker" (a jQuery
 * plugin) opens on it. The value is the property timeInMinutes (minutes since midnight, null when
 * empty). Changes go to the server through $server.valueChangedFromClient(minutes), and the dial's
 * callbacks through $server.clockpickerEvent(id) with the ids ClockPicker.java names.
 */
// @ts-ignore: jquery and clockpicker ship no type declarations
import $ from 'jquery';
import { html, LitElement, type PropertyValues } from 'lit';
import '@vaadin/time-picker';

// The plugin reads window.jQuery when its script runs, so it is loaded after jQuery is set.
(window as any).jQuery = $;
// @ts-ignore
const pluginLoaded = import('clockpicker/dist/jquery-clockpicker.js');

const EVENT_IDS: Record<string, number> = {
  init: 1,
  beforeShow: 2,
  afterShow: 3,
  beforeHide: 4,
  afterHide: 5,
  beforeHourSelect: 6,
  afterHourSelect: 7,
  beforeDone: 8,
  afterDone: 9,
};

// Properties the dial is built from; changing one rebuilds the dial.
const DIAL_PROPERTIES = [
  'defaultValue',
  'placement',
  'align',
  'doneText',
  'autoClose',
  'vibrate',
  'fromNow',
  'ampmSubmit',
  'twelveHour',
];

const MINUTES_PER_DAY = 24 * 60;

function toText(minutes: number | null | undefined): string {
  if (minutes === null || minutes === undefined) {
    return '';
  }
  const pad = (n: number) => String(n).padStart(2, '0');
  return `${pad(Math.floor(minutes / 60))}:${pad(minutes % 60)}`;
}

// Reads "HH:mm", "HH:mm:ss" (time picker) or "hh:mmAM"/"hh:mmPM" (dial in twelve-hour mode).
function toMinutes(text: string | null | undefined): number | null {
  const match = /^(\d{1,2}):(\d{2})(?::\d{2}(?:\.\d+)?)?\s*([AaPp][Mm])?$/.exec((text || '').trim());
  if (!match) {
    return null;
  }
  let hours = Number(match[1]) % 24;
  if (match[3]) {
    hours = (hours % 12) + (match[3].toUpperCase() === 'PM' ? 12 : 0);
  }
  return hours * 60 + Number(match[2]);
}

class TallenexClockpicker extends LitElement {
  static properties = {
    label: { type: String },
    placeholder: { type: String },
    errorMessage: { type: String },
    invalid: { type: Boolean },
    timeInMinutes: { type: Number },
    minuteStep: { type: Number },
    defaultValue: { type: String },
    placement: { type: String },
    align: { type: String },
    doneText: { type: String },
    autoClose: { type: Boolean },
    vibrate: { type: Boolean },
    fromNow: { type: Number },
    ampmSubmit: { type: Boolean },
    twelveHour: { type: Boolean },
  };

  declare label: string;
  declare placeholder: string;
  declare errorMessage: string;
  declare invalid: boolean;
  declare timeInMinutes: number | null;
  declare minuteStep: number;
  declare defaultValue: string;
  declare placement: string;
  declare align: string;
  declare doneText: string;
  declare autoClose: boolean;
  declare vibrate: boolean;
  declare fromNow: number;
  declare ampmSubmit: boolean;
  declare twelveHour: boolean;

  private dialAttached = false;

  constructor() {
    super();
    // The same defaults as the getters of ClockPicker.java.
    this.errorMessage = '';
    this.invalid = false;
    this.timeInMinutes = null;
    this.minuteStep = 1;
    this.defaultValue = '';
    this.placement = 'bottom';
    this.align = 'left';
    this.doneText = 'Done';
    this.autoClose = true;
    this.vibrate = false;
    this.fromNow = 0;
    this.ampmSubmit = false;
    this.twelveHour = false;
  }

  // Light DOM: the dial finds the input, and the page's stylesheets reach the field.
  protected createRenderRoot() {
    return this;
  }

  protected render() {
    return html`<vaadin-time-picker
      style="width: 100%"
      auto-open-disabled
      .label=${this.label}
      .placeholder=${this.placeholder ?? ''}
      .errorMessage=${this.errorMessage}
      .invalid=${this.invalid}
      .step=${Math.max(1, this.minuteStep || 1) * 60}
      .value=${toText(this.timeInMinutes)}
      @change=${this.onFieldChange}
    ></vaadin-time-picker>`;
  }

  protected updated(changed: PropertyValues) {
    // The first update holds every property, so the dial is built once the field is there.
    if (DIAL_PROPERTIES.some((name) => changed.has(name))) {
      this.attachDial();
    }
  }

  connectedCallback() {
    super.connectedCallback();
    if (this.hasUpdated) {
      this.attachDial();
    }
  }

  disconnectedCallback() {
    super.disconnectedCallback();
    this.detachDial();
  }

  private get field(): any {
    return this.querySelector('vaadin-time-picker');
  }

  private async attachDial() {
    await pluginLoaded;
    await customElements.whenDefined('vaadin-time-picker');
    const field = this.field;
    if (!field || !this.isConnected) {
      return;
    }
    await field.updateComplete;
    this.detachDial();
    ($(field) as any).clockpicker({
      default: this.defaultValue,
      placement: this.placement,
      align: this.align,
      donetext: this.doneText,
      autoclose: this.autoClose,
      vibrate: this.vibrate,
      fromnow: this.fromNow,
      ampmSubmit: this.ampmSubmit,
      twelvehour: this.twelveHour,
      init: () => this.sendEvent('init'),
      beforeShow: () => this.sendEvent('beforeShow'),
      afterShow: () => {
        this.raiseDial(field);
        this.sendEvent('afterShow');
      },
      beforeHide: () => this.sendEvent('beforeHide'),
      afterHide: () => {
        this.lowerDial(field);
        this.sendEvent('afterHide');
      },
      beforeHourSelect: () => this.sendEvent('beforeHourSelect'),
      afterHourSelect: () => this.sendEvent('afterHourSelect'),
      beforeDone: () => this.sendEvent('beforeDone'),
      afterDone: () => {
        this.onDialDone();
        this.sendEvent('afterDone');
      },
    });
    this.dialAttached = true;
  }

  private detachDial() {
    const field = this.field;
    if (this.dialAttached && field) {
      ($(field) as any).clockpicker('remove');
    }
    this.dialAttached = false;
  }

  // The plugin puts the dial in <body>. Vaadin's overlays (a modal dialog holding this field) sit
  // in the browser's top layer and take clicks outside themselves as a reason to close, so the
  // dial moves into this element and is shown in the top layer too, where it keeps the page
  // coordinates the plugin gave it.
  private raiseDial(field: any) {
    const picker = ($(field) as any).data('clockpicker');
    const popover: any = picker && picker.popover[0];
    if (!popover || !('showPopover' in popover)) {
      return;
    }
    if (popover.parentElement !== this) {
      this.appendChild(popover);
    }
    popover.setAttribute('popover', 'manual');
    if (!popover.matches(':popover-open')) {
      popover.showPopover();
    }
    picker.locate();
  }

  private lowerDial(field: any) {
    const picker = ($(field) as any).data('clockpicker');
    const popover: any = picker && picker.popover[0];
    if (popover && popover.matches(':popover-open')) {
      popover.hidePopover();
    }
  }

  // The dial wrote its time into the field's input; it is rounded to the minute step.
  private onDialDone() {
    const field = this.field;
    const input = field && field.querySelector('input');
    let minutes = toMinutes(input ? input.value : '');
    if (minutes !== null) {
      const step = Math.max(1, this.minuteStep || 1);
      minutes = (Math.round(minutes / step) * step) % MINUTES_PER_DAY;
    }
    field.value = toText(minutes);
    this.valueChanged(minutes);
  }

  private onFieldChange() {
    this.valueChanged(toMinutes(this.field.value));
  }

  private valueChanged(minutes: number | null) {
    this.timeInMinutes = minutes;
    (this as any).$server?.valueChangedFromClient(minutes);
  }

  private sendEvent(name: string) {
    (this as any).$server?.clockpickerEvent(EVENT_IDS[name]);
  }
}

customElements.define('tallenex-clockpicker', TallenexClockpicker);
